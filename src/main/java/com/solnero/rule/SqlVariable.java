/*
 * Concrete Variable that adds only a logger and inherits all behaviour.
 */
package com.solnero.rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlVariable extends Variable {
	private static Log log = LogFactory.getLog(SqlVariable.class.getName());
}
