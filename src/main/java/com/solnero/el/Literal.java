/*
 * Leaf holding a fixed value (Boolean, Long, Double, String or null), returned as is without
 * touching the resolver or mapper.
 */
package com.solnero.el;

/**
 * 常量：数字、true、false、null，以及属性访问中的属性名。
 */
public class Literal extends Expression {
	private Object value;

	public Literal(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) {
		return value;
	}
}
