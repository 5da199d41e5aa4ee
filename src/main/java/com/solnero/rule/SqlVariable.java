package com.solnero.rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlVariable extends Variable {
	private static Log log = LogFactory.getLog(
			(SqlVariable.sqlVariableClass == null ? (SqlVariable.sqlVariableClass = loadClass("com.solnero.rule.SqlVariable"))
							: SqlVariable.sqlVariableClass).getName());

	static Class sqlVariableClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
