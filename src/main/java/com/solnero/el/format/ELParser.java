/*
 * Formats a script by first parsing it fully with Parser, so a syntax error throws before the
 * formatter sees anything. It then re-lexes the same text and passes every token, whitespace
 * included, to one formatter callback. A name is classified by the non-whitespace tokens around
 * it: after a dot it is a property, before ( a function, as prefix:name( one function, and
 * otherwise a variable. setFormatter must be called before Expressions.
 */
package com.solnero.el.format;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionFormatter;
import com.solnero.el.Lexer;
import com.solnero.el.Parser;
import com.solnero.el.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 格式化用的解析器：检查脚本的语法，再把文本的每一部分依次交给格式化器，
 * 各部分连起来就是原文。
 */
public class ELParser {
	private Reader reader;
	private ExpressionFormatter formatter;

	public ELParser(Reader reader) {
		this.reader = reader;
	}

	public void setFormatter(ExpressionFormatter formatter) {
		this.formatter = formatter;
	}

	public void Expressions() throws ELException, IOException {
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[4096];
		// read returns -1 at the end of input, which ends the loop.
		for (int len = reader.read(chars); len > 0; len = reader.read(chars))
			buf.append(chars, 0, len);
		String text = buf.toString();
		new Parser(text).parseScript();

		List tokens = new ArrayList(); // 非空白记号
		List all = new ArrayList();
		Lexer lexer = new Lexer(text);
		Token t = lexer.next();
		for (; t.kind != Lexer.EOF; t = lexer.next()) {
			all.add(t);
			if (t.kind != Lexer.SPACE && t.kind != Lexer.NEWLINE)
				tokens.add(t);
		}
		// The EOF token closes the list, so get clamps any lookahead past the end to it, and is
		// never matches there.
		tokens.add(t); // 结束记号
		int k = 0; // 当前记号在tokens中的位置
		for (int i = 0; i < all.size(); i++) {
			t = (Token) all.get(i);
			switch (t.kind) {
				case Lexer.SPACE :
					formatter.space(t.image);
					continue;
				case Lexer.NEWLINE :
					formatter.newline(t.image);
					continue;
				case Lexer.NUMBER :
				case Lexer.STRING :
					formatter.constant(t.image);
					break;
				case Lexer.RESERVED :
					if (t.image.equals("true") || t.image.equals("false") || t.image.equals("null"))
						formatter.constant(t.image);
					else
						formatter.keyword(t.image);
					break;
				case Lexer.SYMBOL :
					formatter.keyword(t.image);
					break;
				default :
					if (k > 0 && get(tokens, k - 1).is("."))
						formatter.property(t.image);
					else if (get(tokens, k + 1).is("("))
						formatter.function(t.image);
					else if (get(tokens, k + 1).is(":") && get(tokens, k + 3).is("(")
							&& t.end == get(tokens, k + 1).start && get(tokens, k + 1).end == get(tokens, k + 2).start) {
						// prefix:name 作为一个函数名
						formatter.function(t.image + ":" + get(tokens, k + 2).image);
						// The colon and the name are adjacent to the prefix, so the next two
						// entries of all are exactly those tokens, and both indexes skip them.
						i += 2;
						k += 2;
					} else
						formatter.variable(t.image);
			}
			// Only non-whitespace tokens reach this point, which keeps k aligned with tokens.
			k++;
		}
	}

	private static Token get(List tokens, int k) {
		return (Token) tokens.get(Math.min(k, tokens.size() - 1));
	}
}
