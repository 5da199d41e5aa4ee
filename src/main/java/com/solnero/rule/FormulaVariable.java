/*
 * Declares a Variable subclass that adds only a class-scoped logger.
 */
package com.solnero.rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormulaVariable extends Variable {

	private static Log log = LogFactory.getLog(FormulaVariable.class.getName());

}
