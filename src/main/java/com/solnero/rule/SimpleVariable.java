package com.solnero.rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleVariable extends Variable {
	private static Log log = LogFactory.getLog((SimpleVariable.simpleVariableClass == null ? SimpleVariable.simpleVariableClass = loadClass("com.solnero.rule.SimpleVariable") : SimpleVariable.simpleVariableClass)
			.getName());

	static Class simpleVariableClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
