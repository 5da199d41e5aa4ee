/*
 * Callback target for ELParser. Every method is an empty hook, so a subclass overrides only the
 * token kinds it wants to render and the rest are dropped.
 */
package com.solnero.el;

/**
 * 表达式格式化器：com.solnero.el.format.ELParser 把文本的每一部分依次交给它，
 * 子类覆盖这些方法生成格式化的文本。
 */
public class ExpressionFormatter {

	public void start() {
	}

	public void finish() {
	}

	/** 保留字、运算符和标点 */
	public void keyword(String name) {
	}

	public void variable(String name) {
	}

	/** 被调用的函数名 */
	public void function(String name) {
	}

	/** 换行，name为换行符 */
	public void newline(String name) {
	}

	public void space(String name) {
	}

	/** .之后的属性名 */
	public void property(String name) {
	}

	/** 数字、字符串、true、false、null */
	public void constant(String name) {
	}
}
