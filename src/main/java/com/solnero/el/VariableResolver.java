/*
 * Read and write access to variables by name: NamedValue reads through it and Assignment writes
 * through it.
 */
package com.solnero.el;

/**
 * 变量解析器：计算时按名称取变量的值，赋值语句通过它设置变量。
 */
public interface VariableResolver {

	public Object resolveVariable(String name) throws ELException;

	public void setVariable(String name, Object value) throws ELException;
}
