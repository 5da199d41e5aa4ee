/*
 * Prints SQL insert statements for a project and its libraries to standard output, with the target
 * table names held as constants. project2SQL gives a project that has no id a generated one, built
 * from the current time in milliseconds, "X" and this object's hash code. The generated id is
 * written back into the project. Text values are single-quoted, with embedded quotes doubled, and
 * null becomes the unquoted keyword null.
 */
package com.solnero.rule;

public class ProjectDumper {
    public static final String t_project = "r_projects";
    public static final String t_rule = "r_rules";
    public static final String t_library = "r_libraries";
    public static final String t_formula = "r_formulas";
    public static final String t_proj_lib = "r_proj_lib";

    public ProjectDumper() {
    }
	public void dumpProject(Project proj)
	{
		System.out.println(project2SQL(proj));
		Object[] libraries = proj.getLibraries();
		for (int i = 0; i < libraries.length; i++)
			System.out.println(library2SQL((Library) libraries[i]));
	}
	public String project2SQL(Project proj)
	{
		String sql = "insert into " + t_project + " values (";
		String id = proj.getId();
		if(id == null)
		{
			id = "" + System.currentTimeMillis() + "X" + this.hashCode();
			proj.setId(id);
		}
		sql += text(proj.getId()) + ",";
		sql += text(proj.getName()) + ",";
		sql += text(proj.getDescription()) + ",";
		sql += "0,'user1',null,'','');";
		return sql;
	}

	// SQL字符串常量，单引号写成两个
	private static String text(String value)
	{
		// Example: it's becomes 'it''s', while null becomes null with no quotes.
		return value == null ? "null" : "'" + value.replaceAll("'", "''") + "'";
	}

	public String library2SQL(Library lib)
	{
		String sql = "insert into " + t_library + " values (";
		sql += ");";
		return sql;
	}

}
