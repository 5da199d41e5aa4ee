/*
 * Immutable record of one lexer token; start and end are offsets into the text, with end
 * exclusive. is matches only SYMBOL and RESERVED tokens, so a string '(' or a name never counts as
 * punctuation.
 */
package com.solnero.el;

/**
 * 词法记号：种类、原文、在文本中的起止位置，以及常量的值。
 */
public class Token {
	public final int kind;
	public final String image;
	public final int start;
	public final int end;
	public final Object value;

	Token(int kind, String image, int start, int end, Object value) {
		this.kind = kind;
		this.image = image;
		this.start = start;
		this.end = end;
		this.value = value;
	}

	public boolean is(String symbol) {
		return (kind == Lexer.SYMBOL || kind == Lexer.RESERVED) && image.equals(symbol);
	}
}
