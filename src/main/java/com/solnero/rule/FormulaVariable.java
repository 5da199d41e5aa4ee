package com.solnero.rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds only a logger to Variable.
 */
public class FormulaVariable extends com.solnero.rule.Variable {

	static Class formulaVariableClass;

	/**
	 * The logger name is the fully qualified class name, resolved once into formulaVariableClass.
	 */
	private static Log log = LogFactory.getLog((
		formulaVariableClass
			== null
			? (formulaVariableClass = classForName("com.solnero.rule.FormulaVariable"))
			: formulaVariableClass)
			.getName());

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
