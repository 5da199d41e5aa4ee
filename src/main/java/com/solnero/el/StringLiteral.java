/*
 * Subclass with no extra behavior, so a string constant can be told apart from other literals by
 * its type.
 */
package com.solnero.el;

/**
 * 字符串常量，getValue()返回去掉引号和转义后的字符串。
 */
public class StringLiteral extends Literal {

	public StringLiteral(String value) {
		super(value);
	}
}
