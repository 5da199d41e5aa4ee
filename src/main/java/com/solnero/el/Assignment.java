/*
 * Evaluates the right-hand expression, stores the result under the name through the resolver and
 * returns that same value, so an assignment as a script's last statement becomes the script's
 * result.
 */
package com.solnero.el;

/**
 * 赋值语句：name = expression，值通过VariableResolver.setVariable保存。
 */
public class Assignment extends Expression {
	private String name;
	private Expression value;

	public Assignment(String name, Expression value) {
		this.name = name;
		this.value = value;
	}

	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException {
		Object ret = value.evaluate(resolver, mapper);
		resolver.setVariable(name, ret);
		return ret;
	}
}
