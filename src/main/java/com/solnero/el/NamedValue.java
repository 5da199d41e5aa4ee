/*
 * Leaf for a variable reference. Its value is whatever the resolver returns for the name at
 * evaluation time, so nothing is stored in the tree.
 */
package com.solnero.el;

/**
 * 变量，计算时通过VariableResolver取值。
 */
public class NamedValue extends Expression {
	private String name;

	public NamedValue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException {
		return resolver.resolveVariable(name);
	}
}
