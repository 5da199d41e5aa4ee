/*
 * Base of the parsed tree; each node evaluates itself against a variable resolver and a function
 * mapper.
 */
package com.solnero.el;

/**
 * 解析后的表达式。
 */
public abstract class Expression {

	public abstract Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException;
}
