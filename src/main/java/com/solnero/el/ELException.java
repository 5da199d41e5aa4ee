/*
 * Checked exception carrying only a message, thrown for both syntax and evaluation errors in this
 * package.
 */
package com.solnero.el;

/**
 * 表达式语言的异常：语法错误或计算错误。
 */
public class ELException extends Exception {

	public ELException(String message) {
		super(message);
	}
}
