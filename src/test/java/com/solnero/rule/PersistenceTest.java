/*
 * Exercises the Hibernate-backed DAOs against a schema rebuilt before every test. It covers
 * formulas stored and then loaded as variables by VariableManager, rule versions and long rule
 * text, the order of libraries and rules, projects that build runnable libraries, lookups of
 * missing records, and saves that fail. Because setUp recreates the tables each time, no test sees
 * records left by another. names() flattens result lists of the four persistent classes into one
 * comma-joined string that the asserts compare. Tests that open a session through currentSession
 * close it again in a finally block.
 */
package com.solnero.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.junit.Before;
import org.junit.Test;

public class PersistenceTest {

	@Before
	public void setUp() throws Exception {
		// Drops and recreates the tables, then reloads the variables, so each test starts with
		// empty tables.
		TestDatabase.create();
	}

	private static String names(List pos) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < pos.size(); i++) {
			Object po = pos.get(i);
			// Chooses getName by class; anything that is not a RulePO, LibraryPO or ProjectPO is
			// cast to FormulaPO, so another type throws ClassCastException. An empty list gives
			// "".
			buf.append(i == 0 ? "" : ",").append(po instanceof RulePO ? ((RulePO) po).getName()
					: po instanceof LibraryPO ? ((LibraryPO) po).getName()
							: po instanceof ProjectPO ? ((ProjectPO) po).getName() : ((FormulaPO) po).getName());
		}
		return buf.toString();
	}

	@Test
	public void createTableRecreatesTheSchema() throws Exception {
		// This library exists only to show that CreateTable.main empties the table: findAll
		// returns nothing afterwards.
		TestDatabase.addLibrary("旧库", 0);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The capturing stream flushes automatically so the buffer holds the printed line, and the
		// finally block restores System.out even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CreateTable.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8").trim().endsWith("成功建立数据库表!"));
		// CreateTable also writes rule.sql in the working directory, and the file must contain the
		// r_rules table definition.
		assertTrue(new String(Files.readAllBytes(new File("rule.sql").toPath()), "UTF-8").indexOf("create table r_rules") >= 0);
		assertEquals(0, new LibraryDAO().findAll().size());
	}

	@Test
	public void hibernateUtilOpensItsOwnSession() throws Exception {
		TestDatabase.addLibrary("库", 0);
		Session session = HibernateUtil.currentSession();
		try {
			assertEquals(1, session.find("from LibraryPO").size());
			// HibernateUtil keeps a session apart from HibernateBase's, so both are closed in the
			// finally block.
			assertTrue(session != HibernateBase.currentSession());
		} finally {
			HibernateUtil.closeSession();
			HibernateBase.closeSession();
		}
	}

	@Test
	public void formulasAreStoredAndLoadedAsVariables() throws Exception {
		FormulaDAO dao = new FormulaDAO();
		// Arguments follow FormulaDAO.add's order, as TestDatabase.addFormula does; the fifth
		// argument differs for each formula, and formulas() returns them as a,b,c,d.
		dao.add("b", "1", "0", "1", "2", "me", "输入", "", "5", "");
		dao.add("a", "2", "512", "2", "1", "me", "公式", "b * 2", "", "");
		dao.add("c", "7", "256", "0", "3", "me", "SQL", "select * from r_rules", "", "");
		String id = dao.findByName("a").getId();
		// save takes the id first and then the same fields as add; only the formula text changes,
		// to b * 3.
		dao.save(id, "a", "2", "512", "2", "1", "me", "公式", "b * 3", "", "");
		SimpleVariable v = new SimpleVariable();
		v.setName("d");
		v.setDataType(Variable.DOUBLE);
		v.setDefault("1.5");
		v.setIndex(4);
		dao.addVariable(v);
		assertEquals("a,b,c,d", names(dao.formulas()));
		assertEquals("b * 3", dao.findById(id).getFormula());
		// The stored type combines the data type, type and in/out arguments of a: 2 << 16 =
		// 131072, plus 512, plus 2, gives 131586.
		assertEquals((2 << 16) + 0x200 + 2, dao.findByName("a").getType());

		// Must come after the DAO writes, because VariableManager only sees the table as it was at
		// its last refresh.
		VariableManager.refresh();
		VariableManager manager = VariableManager.getInstance();
		Variable a = manager.findByName("a");
		assertTrue(a instanceof FormulaVariable);
		// The loaded variable's type keeps only the low part, 0x202 = 512 + 2, while the data type
		// comes back on its own through getDataType.
		assertEquals(0x202, a.getType());
		assertEquals(Variable.DOUBLE, a.getDataType());
		assertTrue(manager.findByName("c") instanceof SqlVariable);
		assertEquals(Variable.RESULTSET, manager.findByName("c").getDataType());
		// String defaults come back converted to the variable's data type: "5" as an Integer,
		// "1.5" as a Double.
		assertEquals(Integer.valueOf(5), manager.findByName("b").getDefault());
		assertEquals(Double.valueOf(1.5), manager.findByName("d").getDefault());
		assertTrue(manager.findByName("d") instanceof SimpleVariable);
		assertEquals(a, manager.findById(id));
		assertEquals("b", manager.findByIndex(1).getName());

		dao.delete(new String[] { id, dao.findByName("b").getId() });
		// delete takes an array of ids and removes both a and b in one call.
		assertEquals("c,d", names(dao.findAll()));
	}

	@Test
	public void rulesAreVersionedAndKeepLongText() throws Exception {
		String lib = TestDatabase.addLibrary("库", 0);
		StringBuffer text = new StringBuffer();
		// Appends lines such as 变量0 = 0; until the script is at least 2000 characters long.
		for (int i = 0; text.length() < 2000; i++)
			text.append("变量").append(i).append(" = ").append(i).append(";\n");
		RuleDAO dao = new RuleDAO();
		String id = TestDatabase.addRule("长规则", text.toString(), lib);
		TestDatabase.addRule("无库规则", "1", null);
		assertEquals(1, dao.findById(id).getVersion());
		// Saving an existing rule raises its version from 1 to 2.
		dao.save(id, "长规则", "me", "0", text.toString(), "改", "test", lib);
		RulePO rule = dao.findByName("长规则");
		assertEquals(2, rule.getVersion());
		// The stored text is compared with the trimmed script, because the final newline is not
		// kept.
		assertEquals(text.toString().trim(), rule.getRule());
		assertEquals("库", rule.getLibrary().getName());
		// findNone returns only the rules that have no library.
		assertEquals("无库规则", names(dao.findNone()));
		// add 把 id 置为 "" 后保存为新记录
		dao.add(dao.findByName("无库规则"));
		assertEquals(2, dao.findNone().size());
		assertEquals(3, dao.findAll().size());
		// With three rules, findByPage(2, 1) yields one record and findByPage(0, 1) yields null.
		assertEquals(1, dao.findByPage(2, 1).size());
		assertNull(dao.findByPage(0, 1));
		dao.delete(new String[] { id });
		assertEquals("无库规则,无库规则", names(dao.findAll()));
	}

	@Test
	public void librariesKeepTheirOrder() throws Exception {
		String lib1 = TestDatabase.addLibrary("库一", 0);
		String lib2 = TestDatabase.addLibrary("库二", 1);
		String r1 = TestDatabase.addRule("规则一", "1", lib1);
		String r2 = TestDatabase.addRule("规则二", "2", lib1);
		LibraryDAO dao = new LibraryDAO();
		assertEquals("规则一,规则二", names(dao.findByName("库一").getRules()));
		// adjustOrder takes ids in the new order; afterwards the library lists 规则二 first and 规则一
		// has index 1.
		new RuleDAO().adjustOrder(new String[] { r2, r1 });
		assertEquals("规则二,规则一", names(dao.findById(lib1).getRules()));
		assertEquals(1, new RuleDAO().findByName("规则一").getIndex());

		assertEquals("库一,库二", names(dao.findAll()));
		dao.adjustOrder(new String[] { lib2, lib1 });
		assertEquals("库二,库一", names(dao.findAll()));
		// saveAll with the ids in their first order puts 库一 back ahead of 库二.
		dao.saveAll(new String[] { lib1, lib2 });
		assertEquals("库一,库二", names(dao.findAll()));

		dao.delete(dao.findById(lib1));
		assertEquals("库二", names(dao.findAll()));
		// Deleting 库一 keeps its two rules, which are left without a library.
		assertEquals(2, new RuleDAO().findNone().size());
	}

	@Test
	public void projectsBuildRunnableLibrariesByIndex() throws Exception {
		// Indexes run opposite to insertion order, so the project must list 先 (index 1) before 后
		// (index 2).
		String lib1 = TestDatabase.addLibrary("后", 2);
		String lib2 = TestDatabase.addLibrary("先", 1);
		TestDatabase.addRule("规则", "x + 1", lib1);
		ProjectDAO dao = new ProjectDAO();
		dao.add("工程", "me", "描述", new String[] { lib1, lib2 });
		// A project may be added with a null library array.
		dao.add("另一个", "me", "", null);
		Project project = dao.findProjectByName("工程");
		assertEquals("描述", project.getDescription());
		Library first = (Library) project.getLibraries()[0];
		Library second = (Library) project.getLibraries()[1];
		assertEquals("先", first.getName());
		assertEquals("后", second.getName());
		// The rule stored in 后 is reachable as a runnable Rule through the project's second
		// library.
		assertEquals("x + 1", ((Rule) second.getRules()[0]).getRule());
		assertEquals("工程", dao.findProjectById(project.getId()).getName());
		assertEquals(2, dao.findAll().size());
		dao.delete(new String[] { project.getId() });
		assertEquals("另一个", names(dao.findAll()));
	}

	@Test
	public void missingRecordsFail() throws Exception {
		try {
			new FormulaDAO().findByName("没有");
			fail();
		} catch (HibernateException e) {
		}
		try {
			new LibraryDAO().findByName("没有");
			fail();
		} catch (HibernateException e) {
		}
		try {
			new ProjectDAO().findByName("没有");
			fail();
		} catch (HibernateException e) {
		}
		try {
			new RuleDAO().findById("没有");
			fail();
		} catch (HibernateException e) {
		}
		try {
			// Unlike the DAO lookups, a missing project surfaces as an ELException whose message
			// starts with the project name.
			ProjectUtil.runProjectByName("没有", null);
			fail();
		} catch (com.solnero.el.ELException e) {
			assertTrue(e.getMessage().startsWith("查找工程[没有]出错"));
		}
	}

	@Test
	public void failedSavesAreReportedAndStoreNothing() throws Exception {
		StringBuffer longName = new StringBuffer();
		// Stops at 101 characters, one past 100, and the save of a library with that name must
		// throw.
		while (longName.length() <= 100)
			longName.append("名");
		LibraryPO library = new LibraryPO();
		library.setName(longName.toString());
		try {
			new HibernateBase().save(library);
			fail();
		} catch (HibernateException e) {
		}
		RuleDAO dao = new RuleDAO();
		try {
			dao.add(longName.toString(), "me", "0", "1", "", "test", null);
			fail();
		} catch (HibernateException e) {
		}
		StringBuffer text = new StringBuffer();
		// Builds a script longer than 8 * MultiStringType.BUFLEN; adding it must fail.
		while (text.length() <= 8 * MultiStringType.BUFLEN)
			text.append("a = 1;\n");
		try {
			dao.add("太长", "me", "0", text.toString(), "", "test", null);
			fail();
		} catch (HibernateException e) {
		}
		RulePO empty = new RulePO();
		empty.setName("空规则");
		// A RulePO with only a name set still saves; the checks that follow show that none of the
		// failed saves left a row.
		dao.add(empty);
		assertEquals("空规则", names(dao.findAll()));
		assertEquals(0, new LibraryDAO().findAll().size());
	}

	@Test
	public void lookupByIdLoadsTheGivenClassAndEqualRecordsHashAlike() throws Exception {
		String id = TestDatabase.addLibrary("库", 0);
		try {
			// _findById loads the given class by id; it uses HibernateBase's session directly, so
			// that session is closed in the finally block.
			assertEquals("库", ((LibraryPO) new HibernateBase()._findById(id, LibraryPO.class)).getName());
		} finally {
			HibernateBase.closeSession();
		}
		LibraryDAO dao = new LibraryDAO();
		// Two separate loads of one id collapse to one HashSet entry, so they are equal and hash
		// alike.
		assertEquals(1, new HashSet(Arrays.asList(new Object[] { dao.findById(id), dao.findById(id) })).size());
	}

	private static void execute(String sql) throws Exception {
		try {
			// Runs raw SQL on the session's JDBC connection and closes the session even if the
			// statement fails.
			HibernateBase.currentSession().connection().createStatement().execute(sql);
		} finally {
			HibernateBase.closeSession();
		}
	}

	@Test
	public void failedRefreshKeepsTheLoadedVariables() throws Exception {
		TestDatabase.addFormula("留下", Variable.INTEGER, Variable.TYPE_SIMPLE, 0, "", "1");
		VariableManager.refresh();
		// Renaming the table makes the next refresh throw; the finally block renames it back so
		// later tests find the table.
		execute("alter table r_formulas rename to r_formulas_old");
		try {
			VariableManager.refresh();
			fail();
		} catch (RuntimeException e) {
		} finally {
			execute("alter table r_formulas_old rename to r_formulas");
		}
		// After the failed refresh the manager still holds the variable loaded before it, with its
		// default of 1.
		assertEquals(Integer.valueOf(1), VariableManager.getInstance().findByName("留下").getDefault());
	}
}
