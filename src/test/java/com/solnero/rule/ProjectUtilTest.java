/*
 * Runs projects, libraries, rules and formulas through ProjectUtil against data built once for the
 * whole class. The data is a goods table, variables of each kind and the libraries main, funcs and
 * params; tests share it, and failingRuleNamesItsLibraryAndRule adds one more library. inputs
 * builds a one-entry input map, and values gathers each rule's result by rule name across a
 * project's libraries. Other tests cover RunCallback order, defaults used when inputs or SQL rows
 * are missing, error messages, compile's variable sets, ProjectDumper's SQL and decimal rounding.
 */
package com.solnero.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solnero.el.ELException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.jdbc.rowset.CachedRowSet;

public class ProjectUtilTest {
	static String formulaId;

	/**
	 * 变量：输入 x，一般变量 rate，公式 f，SQL 变量 price 和结果集 goods，输出 y、z；
	 * 工程 p1 的库 main 中 r_total 计算 y，r_call 调用不在库中的 r_helper。
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.create();
		// The goods table is made through the raw connection and committed before the session
		// closes, so later sessions see both rows; 'it''s' stores the name it's.
		Connection c = HibernateBase.currentSession().connection();
		c.createStatement().execute("create table goods (id integer, price double, name varchar(20))");
		c.createStatement().execute("insert into goods values (1, 9.5, 'it''s')");
		c.createStatement().execute("insert into goods values (2, 20, 'b')");
		c.commit();
		HibernateBase.closeSession();
		// Variables: x is an input, rate defaults to 0.5, f is x * 10, price looks up goods by
		// ${x} with default -1, goods returns whole rows, named looks up by '${s}', and y and z
		// are outputs.
		TestDatabase.addFormula("x", Variable.INTEGER, Variable.TYPE_SIMPLE, Variable.DATA_INPUT, "", "");
		TestDatabase.addFormula("rate", Variable.DOUBLE, Variable.TYPE_SIMPLE, 0, "", "0.5");
		formulaId = TestDatabase.addFormula("f", Variable.INTEGER, Variable.TYPE_FORMULA, 0, "x * 10", "");
		TestDatabase.addFormula("price", Variable.DOUBLE, Variable.TYPE_SQL, 0,
				"select price from goods where id = ${x}", "-1");
		TestDatabase.addFormula("goods", Variable.RESULTSET, Variable.TYPE_SQL, 0, "select * from goods", "");
		TestDatabase.addFormula("named", Variable.DOUBLE, Variable.TYPE_SQL, 0,
				"select price from goods where name = '${s}'", "-1");
		TestDatabase.addFormula("y", Variable.DOUBLE, Variable.TYPE_SIMPLE, Variable.DATA_OUTPUT, "", "");
		TestDatabase.addFormula("z", Variable.INTEGER, Variable.TYPE_SIMPLE, Variable.DATA_OUTPUT, "", "");
		// Refresh after adding the variables so the manager knows them before any rule is run.
		VariableManager.refresh();
		String main = TestDatabase.addLibrary("main", 0);
		TestDatabase.addRule("r_total", "y = f + rate + price", main);
		// r_call runs r_helper twice, under two spellings; r_helper has no library, so it is
		// reached only through these calls.
		TestDatabase.addRule("r_call", "run('r_helper'); 调用('r_helper'); f", main);
		TestDatabase.addRule("r_helper", "z = 1; goods", null);
		new ProjectDAO().add("p1", "me", "测试工程", new String[] { main });

		String funcs = TestDatabase.addLibrary("funcs", 1);
		// Each pair is a rule suffix and its script; the loop stores each rule as f_<suffix> in
		// library funcs.
		String[][] rules = { { "abs", "abs(-3)" }, { "round", "round(3.14159, 2)" }, { "floor", "floor(2.567, 1)" },
				{ "ceil", "ceil(2.123, 1)" }, { "concat", "concat(string(3e3), '元')" },
				{ "sql", "sql('select count(*) from goods', -1)" },
				{ "查询", "查询('select nothing from nowhere', '无')" },
				{ "sqlc", "查找('select * from goods where id = ${x}')" }, { "eval", "执行('1 + 2')" },
				{ "io", "input('u'); 输出('q'); inout('k'); q = u * 2; k = 1" }, { "const", "未知名称" },
				{ "call", "call('r_helper'); 运行('r_helper')" } };
		for (int i = 0; i < rules.length; i++)
			TestDatabase.addRule("f_" + rules[i][0], rules[i][1], funcs);
		String params = TestDatabase.addLibrary("params", 3);
		TestDatabase.addRule("p_var", "named", params);
		// Mixes a quoted ${s} and an unquoted ${x} inside the SQL text.
		TestDatabase.addRule("p_sql", "sql(\"select id from goods where name = '${s}' and id < ${x}\", -1)", params);
	}

	private static Map inputs(String name, int value) {
		Map inputs = new HashMap();
		inputs.put(name, Integer.valueOf(value));
		return inputs;
	}

	/**
	 * Keys are rule names, so a later rule with the same name would replace an earlier value.
	 */
	private static Map values(Project project) {
		Map values = new HashMap();
		Object[] libraries = project.getLibraries();
		for (int i = 0; i < libraries.length; i++) {
			Object[] rules = ((Library) libraries[i]).getRules();
			for (int j = 0; j < rules.length; j++)
				values.put(((Rule) rules[j]).getName(), ((Rule) rules[j]).getValue());
		}
		return values;
	}

	@Test
	public void runProjectWithCallback() throws Exception {
		final List seen = new ArrayList();
		RunCallback callback = new RunCallback() {
			public void beforeRun(Project proj, Library lib, Rule rule) {
				seen.add("+" + rule.getName());
			}

			public void afterRun(Project proj, Library lib, Rule rule) {
				seen.add("-" + rule.getName());
			}
		};
		// With x = 1: f = 10, rate 0.5 and price 9.5 for id 1, so y = 20.0. r_helper's
		// before/after pairs nest inside r_call's, once for each call.
		Project project = ProjectUtil.runProjectByName("p1", inputs("x", 1), callback);
		assertEquals(Double.valueOf(20.0), values(project).get("r_total"));
		assertEquals("[+r_total, -r_total, +r_call, +r_helper, -r_helper, +r_helper, -r_helper, -r_call]",
				seen.toString());
		assertEquals(Double.valueOf(20.0), project.getOutputs().get("y"));
		// z comes from r_helper, reached only through r_call, and is a Long.
		assertEquals(Long.valueOf(1), project.getOutputs().get("z"));
		assertEquals(2, project.getOutputList().size());
		assertEquals("x", ((Variable) project.getInputList().get(0)).getName());
		assertTrue(project.canCalculated());
		// f is stored as Integer 10, while the sum y is a Double.
		assertEquals(Integer.valueOf(10), project.getValueMap().get("f"));

		// With x = 2: 20 + 0.5 + 20 (price for id 2) = 40.5.
		project = ProjectUtil.runProject(project.getId(), inputs("x", 2));
		assertEquals(Double.valueOf(40.5), project.getOutputs().get("y"));
	}

	@Test
	public void missingInputFallsBackToDefaults() throws Exception {
		Project project = ProjectUtil.runProjectByName("p1", new HashMap());
		// canCalculated is false when the input x is missing, yet the project still runs on
		// defaults.
		assertFalse(project.canCalculated());
		// f = 0，price 取默认值 -1
		assertEquals(Double.valueOf(-0.5), project.getOutputs().get("y"));
		// 查不到记录时 SQL 变量取默认值
		assertEquals(Double.valueOf(90 + 0.5 - 1), ProjectUtil.runRuleByName("r_total", inputs("x", 9)).getOutputs().get("y"));
	}

	@Test
	public void runLibraryRunsEveryFunction() throws Exception {
		Map inputs = inputs("x", 1);
		inputs.put("u", Integer.valueOf(4));
		Project project = ProjectUtil.runLibraryByName("funcs", inputs);
		Map values = values(project);
		// Expected traces: abs(-3) = 3; 3.14159 rounds to 3.14; 2.567 floors to 2.5; 2.123 ceils
		// to 2.2; 3e3 becomes "3000" before 元 is joined on; the count over goods is 2; the bad
		// query falls back to '无'.
		assertEquals(Long.valueOf(3), values.get("f_abs"));
		assertEquals(Double.valueOf(3.14), values.get("f_round"));
		assertEquals(Double.valueOf(2.5), values.get("f_floor"));
		assertEquals(Double.valueOf(2.2), values.get("f_ceil"));
		assertEquals("3000元", values.get("f_concat"));
		assertEquals("2", String.valueOf(values.get("f_sql")));
		assertEquals("无", values.get("f_查询"));
		// 查找 returns the rows themselves as a CachedRowSet, and 执行 evaluates its string, '1 + 2',
		// to 3.
		assertTrue(values.get("f_sqlc") instanceof CachedRowSet);
		assertEquals(Long.valueOf(3), values.get("f_eval"));
		// A name that matches no variable evaluates to its own text.
		assertEquals("未知名称", values.get("f_const"));
		// u = 4 from the inputs, so q = 4 * 2 = 8; k is set to 1.
		assertEquals(Long.valueOf(8), project.getOutputs().get("q"));
		assertEquals(Long.valueOf(1), project.getOutputs().get("k"));
		List inputList = project.getInputList();
		// u, declared through input() in the f_io rule, is appended last to the input list.
		assertEquals("u", ((Variable) inputList.get(inputList.size() - 1)).getName());
		// z is 1 because the f_call rule runs r_helper.
		assertEquals(Long.valueOf(1), project.getOutputs().get("z"));

		String id = new LibraryDAO().findByName("funcs").getId();
		assertEquals(Long.valueOf(3), values(ProjectUtil.runLibrary(id, inputs)).get("f_abs"));
	}

	@Test
	public void runRuleAndFormula() throws Exception {
		// null inputs are accepted; r_helper's last statement is goods, so its value is a
		// CachedRowSet.
		Project project = ProjectUtil.runRuleByName("r_helper", null);
		assertTrue(values(project).get("r_helper") instanceof CachedRowSet);
		String id = new RuleDAO().findByName("r_total").getId();
		assertEquals(Double.valueOf(20.0), values(ProjectUtil.runRule(id, inputs("x", 1))).get("r_total"));

		// f = x * 10, so x = 2 gives Integer 20; without x, runFormula throws an ELException with
		// this message.
		assertEquals(Integer.valueOf(20), ProjectUtil.runFormula(formulaId, inputs("x", 2)));
		try {
			ProjectUtil.runFormula(formulaId, new HashMap());
			fail();
		} catch (ELException e) {
			assertEquals("输入参数不足，无法计算表达式", e.getMessage());
		}
	}

	@Test
	public void failingRuleNamesItsLibraryAndRule() throws Exception {
		String lib = TestDatabase.addLibrary("broken", 2);
		// Dividing by 'a' fails, and the message must name both the library and the rule.
		TestDatabase.addRule("bad", "1 / 'a'", lib);
		try {
			ProjectUtil.runLibraryByName("broken", null);
			fail();
		} catch (ELException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("计算规则出错，位于库[broken]，规则[bad]"));
		}
		// strictSyntaxCheck accepts the known functions abs and round and rejects nofunc.
		ProjectUtil.strictSyntaxCheck("abs(-1) + round(1.5, 0)");
		try {
			ProjectUtil.strictSyntaxCheck("nofunc(1)");
			fail();
		} catch (ELException e) {
		}
	}

	@Test
	public void compileFollowsFormulasSqlAndCalledRules() throws Exception {
		Project project = new ProjectDAO().findProjectByName("p1");
		// compile gathers variables from r_total, from formula f (x), from price's SQL (${x}) and
		// from r_helper (z, goods) through r_call; named is left out because no p1 rule uses it.
		project.compile();
		assertEquals("[f, goods, price, rate, x, y, z]",
				new java.util.TreeSet(project.getAllVariables().keySet()).toString());
		assertEquals("[x]", project.getInputVariables().keySet().toString());
		assertEquals("[y, z]", new java.util.TreeSet(project.getOutputVariables().keySet()).toString());
	}

	@Test
	public void dumpProjectPrintsProjectAndLibraries() throws Exception {
		Project project = new ProjectDAO().findProjectByName("p1");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			new ProjectDumper().dumpProject(project);
		} finally {
			System.setOut(out);
		}
		// The dump is exactly two lines: the project row and an empty insert for r_libraries.
		String[] lines = buf.toString("UTF-8").split("\n");
		assertEquals(2, lines.length);
		assertEquals("insert into r_projects values ('" + project.getId() + "','p1','测试工程',0,'user1',null,'','');",
				lines[0].trim());
		assertEquals("insert into r_libraries values ();", lines[1].trim());

		Project named = new Project();
		named.setName("it's");
		Connection c = HibernateBase.currentSession().connection();
		try {
			// The generated insert is run as-is; reading back the name it's shows the quote
			// survives, and the finally block deletes the row.
			c.createStatement().execute(new ProjectDumper().project2SQL(named));
			assertEquals("it's", new ProjectDAO().findProjectById(named.getId()).getName());
		} finally {
			c.createStatement().execute("delete from r_projects where id = '" + named.getId() + "'");
			HibernateBase.closeSession();
		}
	}

	@Test
	public void sqlTakesValuesAsParameters() throws Exception {
		Map inputs = inputs("x", 2);
		inputs.put("s", "it's");
		// x = 2, s = it's: p_var reads named, the price of it's = 9.5; p_sql finds the id of it's
		// that is below 2, which is 1; the quote in s must not break either query.
		Map values = values(ProjectUtil.runLibraryByName("params", inputs));
		assertEquals(Double.valueOf(9.5), values.get("p_var"));
		assertEquals("1", String.valueOf(values.get("p_sql")));
	}

	@Test
	public void roundingWorksOnTheDecimalValue() throws Exception {
		// The double nearest 2.675 lies just below it, yet the result is 2.68; 0.3 and 0.1 stay as
		// they are, and so does float 0.1f, whose binary value is slightly above 0.1.
		assertEquals(Double.valueOf(2.68), Project.f_round(Double.valueOf(2.675), Integer.valueOf(2)));
		assertEquals(Double.valueOf(0.3), Project.f_floor(Double.valueOf(0.3), Integer.valueOf(1)));
		assertEquals(Double.valueOf(0.1), Project.f_ceil(Double.valueOf(0.1), Integer.valueOf(1)));
		assertEquals(Double.valueOf(0.1), Project.f_ceil(Float.valueOf(0.1f), Integer.valueOf(1)));
	}

	@Test
	public void projectBaseCompilesAScript() throws Exception {
		ProjectBase base = new ProjectBase();
		// initialize runs after the variable manager is set and before compile; the compiled
		// script yields both x and y.
		base.setVariableManager(VariableManager.SINGLETION);
		base.initialize();
		base.compile("y = x + 1");
		assertEquals("[x, y]", new java.util.TreeSet(base.getAllVariables().keySet()).toString());
	}
}
