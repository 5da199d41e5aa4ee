/*
 * Test helpers that rebuild the schema and insert variables, libraries and rules, each returning
 * the new record's id. The formula and rule helpers read the id back through findByName, so they
 * need distinct names.
 */
package com.solnero.rule;

/**
 * 测试用：在内存数据库(见 pom.xml 中的 hibernate.connection.url)中重建表，并重新加载变量。
 */
public class TestDatabase {

	public static void create() throws Exception {
		CreateTable.main(new String[0]);
		// Refreshing right after recreating keeps VariableManager in step with the emptied table.
		VariableManager.refresh();
	}

	/** 按 FormulaDAO.add 的参数顺序添加变量 */
	public static String addFormula(String name, int datatype, int type, int inout, String formula, String defval)
			throws Exception {
		FormulaDAO dao = new FormulaDAO();
		// Numeric fields are passed as strings, and the name is also passed as the seventh
		// argument.
		dao.add(name, "" + datatype, "" + type, "" + inout, "0", "tester", name, formula, defval, "");
		return dao.findByName(name).getId();
	}

	public static String addLibrary(String name, int index) throws Exception {
		LibraryPO library = new LibraryPO();
		library.setName(name);
		library.setIndex(index);
		new LibraryDAO().save(library);
		// The id is read from the object after save, which sets it there.
		return library.getId();
	}

	public static String addRule(String name, String script, String libraryid) throws Exception {
		RuleDAO dao = new RuleDAO();
		dao.add(name, "tester", "0", script, name, "test", libraryid);
		return dao.findByName(name).getId();
	}
}
