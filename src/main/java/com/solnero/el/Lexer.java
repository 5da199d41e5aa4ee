/*
 * Scans the text one token at a time from pos, and next advances pos past each token it returns.
 * Parser and ELParser call next until they get EOF, which has an empty image and repeats on later
 * calls. Whitespace is kept as SPACE and NEWLINE tokens, so all token images concatenate back to
 * the input. Names follow Java identifier rules, so Chinese characters, _ and $ count as letters.
 * Reserved words come out as RESERVED, with true and false carrying Boolean values.
 */
package com.solnero.el;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 词法分析：把文本切分为空白、换行、名称、数字、字符串、保留字和符号。
 * 名称可以是中文。
 */
public class Lexer {
	public static final int EOF = 0;
	public static final int SPACE = 1;
	public static final int NEWLINE = 2;
	public static final int NAME = 3;
	public static final int NUMBER = 4;
	public static final int STRING = 5;
	public static final int RESERVED = 6;
	public static final int SYMBOL = 7;

	static final Set RESERVED_WORDS = new HashSet(Arrays.asList(new String[] { "true", "false", "null",
			"and", "or", "not", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod", "empty", "instanceof" }));
	// 长的符号在前
	static final String[] SYMBOLS = { "==", "!=", "<=", ">=", "&&", "||", "(", ")", "[", "]", ".", ",",
			";", ":", "?", "=", "<", ">", "+", "-", "*", "/", "%", "!", "}" };

	String text;
	/**
	 * pos is the index of the next unread character; Parser.parseMixed sets it directly to jump
	 * over literal text.
	 */
	int pos;

	public Lexer(String text) {
		this.text = text;
	}

	public Token next() throws ELException {
		int start = pos;
		if (pos >= text.length())
			return new Token(EOF, "", pos, pos, null);
		char c = text.charAt(pos);
		if (c == '\r' || c == '\n') {
			// CR LF forms one NEWLINE token, and a lone CR or LF forms another.
			pos += text.startsWith("\r\n", pos) ? 2 : 1;
			return token(NEWLINE, start, null);
		}
		if (Character.isWhitespace(c)) {
			// A run of spaces stops before a line break, so each break gets its own NEWLINE token.
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '\r'
					&& text.charAt(pos) != '\n')
				pos++;
			return token(SPACE, start, null);
		}
		if (Character.isJavaIdentifierStart(c)) {
			while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
				pos++;
			String word = text.substring(start, pos);
			if (!RESERVED_WORDS.contains(word))
				return token(NAME, start, null);
			// null keeps value null, like the other reserved words, so Parser checks the image to
			// tell them apart.
			return token(RESERVED, start, "true".equals(word) ? Boolean.TRUE : "false".equals(word) ? Boolean.FALSE : null);
		}
		// A dot starts a number only when a digit follows, so ".5" is a number while "a.b" gives a
		// symbol between two names.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
			return number();
		if (c == '\'' || c == '"')
			return string(c);
		// Two-character symbols are listed first, so "<=" matches before "<". "{" is not a symbol;
		// in mixed text Parser moves pos past "${" before lexing.
		for (int i = 0; i < SYMBOLS.length; i++) {
			if (text.startsWith(SYMBOLS[i], pos)) {
				pos += SYMBOLS[i].length();
				return token(SYMBOL, start, null);
			}
		}
		throw error("无法识别的字符[" + c + "]", start);
	}

	Token token(int kind, int start, Object value) {
		return new Token(kind, text.substring(start, pos), start, pos, value);
	}

	// 整数为Long，带小数点或指数的为Double
	Token number() throws ELException {
		int start = pos;
		boolean floating = false;
		pos = digits(pos);
		if (pos < text.length() && text.charAt(pos) == '.') {
			floating = true;
			pos = digits(pos + 1);
		}
		// An exponent is taken only when digits follow the optional sign. So "1e" ends the number
		// at 1 and leaves e as a name, while "2e3" gives Double 2000.0.
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int p = pos + 1;
			if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-'))
				p++;
			if (digits(p) > p) {
				floating = true;
				pos = digits(p);
			}
		}
		String s = text.substring(start, pos);
		try {
			// Long.valueOf rejects integers beyond the long range, such as twenty nines, and that
			// is reported as out of range.
			return token(NUMBER, start, floating ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s));
		} catch (NumberFormatException e) {
			throw error("数字[" + s + "]超出范围", start);
		}
	}

	int digits(int p) {
		while (p < text.length() && Character.isDigit(text.charAt(p)))
			p++;
		return p;
	}

	// 字符串以单引号或双引号括起，反斜杠转义其后的字符
	Token string(char quote) throws ELException {
		int start = pos++;
		StringBuffer buf = new StringBuffer();
		while (pos < text.length() && text.charAt(pos) != quote) {
			// A backslash keeps the next character literally, so 'it\'s' gives it's and a
			// backslash before n gives plain n; there are no escape codes.
			if (text.charAt(pos) == '\\' && pos + 1 < text.length())
				pos++;
			buf.append(text.charAt(pos++));
		}
		// Running out of text, including right after a final backslash, reports the error at the
		// opening quote.
		if (pos >= text.length())
			throw error("字符串没有结束", start);
		pos++;
		return token(STRING, start, buf.toString());
	}

	/**
	 * 语法错误，消息中给出行号和列号。
	 */
	public ELException error(String message, int at) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < at && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else
				column++;
		}
		return new ELException("语法错误，第" + line + "行第" + column + "列：" + message);
	}
}
