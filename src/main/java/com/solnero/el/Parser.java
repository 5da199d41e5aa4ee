/*
 * Recursive-descent parser over Lexer tokens, with a lookahead buffer that drops SPACE and
 * NEWLINE. expression handles ?:, binary climbs LEVELS from loosest to tightest, unary handles
 * prefix operators, and value handles the . and [ chains after a primary. Word operators are
 * normalized through SYNONYMS, so later stages see only symbol forms plus neg, empty and ?. names
 * and functions fill up as a side effect and are handed to the Script.
 */
package com.solnero.el;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 语法分析：脚本是以分号分隔的语句，语句是表达式或赋值 name = expression；
 * 混合文本是夹有 ${expression} 的文字。表达式的语法和优先级同JSP 2.0 EL。
 * 解析时记录用到的变量名(含赋值目标，不含函数名和.后的属性名)和函数调用。
 */
public class Parser {
	// 二元运算符，按优先级从低到高
	static final String[][] LEVELS = { { "||", "or" }, { "&&", "and" }, { "==", "eq", "!=", "ne" },
			{ "<", "lt", ">", "gt", "<=", "le", ">=", "ge" }, { "+", "-" }, { "*", "/", "div", "%", "mod" } };
	static final String[] UNARY = { "-", "!", "not", "empty" };
	/**
	 * Maps each word operator to its symbol form, e.g. div to / and not to !.
	 */
	static final Map SYNONYMS = new HashMap();
	static {
		String[] words = { "or", "||", "and", "&&", "eq", "==", "ne", "!=", "lt", "<", "gt", ">", "le", "<=",
				"ge", ">=", "div", "/", "mod", "%", "not", "!" };
		for (int i = 0; i < words.length; i += 2)
			SYNONYMS.put(words[i], words[i + 1]);
	}

	Lexer lexer;
	/**
	 * Tokens read but not yet consumed; index 0 is the current token.
	 */
	List ahead = new ArrayList();
	Set names = new HashSet();
	List functions = new ArrayList();

	public Parser(String text) {
		lexer = new Lexer(text);
	}

	public Script parseScript() throws ELException {
		List statements = new ArrayList();
		do {
			// Empty statements are skipped, so ";;" or empty text gives no statements.
			if (!peek(0).is(";") && peek(0).kind != Lexer.EOF)
				statements.add(statement());
		} while (accept(";"));
		// Anything left after the last statement is an error; for example, "a b" stops at b.
		if (peek(0).kind != Lexer.EOF)
			throw unexpected();
		return new Script(statements, false, names, functions);
	}

	public Script parseMixed() throws ELException {
		List parts = new ArrayList();
		String text = lexer.text;
		int from = 0;
		int i;
		while ((i = text.indexOf("${", from)) >= 0) {
			if (i > from)
				parts.add(text.substring(from, i));
			// Each ${ restarts the lexer just after it. The lookahead from the previous expression
			// is dropped because its tokens belong to the old position.
			lexer.pos = i + 2;
			ahead.clear();
			parts.add(expression());
			if (!peek(0).is("}"))
				throw unexpected();
			// Literal text resumes right after the closing }, so "x${a}y" gives parts x, a and y.
			// A ${ without a } ends in an unexpected-end error.
			from = peek(0).end;
		}
		if (from < text.length())
			parts.add(text.substring(from));
		return new Script(parts, true, names, functions);
	}

	// 第k个非空白记号
	Token peek(int k) throws ELException {
		// Reads tokens until k+1 non-whitespace ones are buffered. At the end the lexer keeps
		// returning EOF, so peeking past the end is allowed.
		while (ahead.size() <= k) {
			Token t = lexer.next();
			if (t.kind != Lexer.SPACE && t.kind != Lexer.NEWLINE)
				ahead.add(t);
		}
		return (Token) ahead.get(k);
	}

	Token take() throws ELException {
		peek(0);
		return (Token) ahead.remove(0);
	}

	boolean accept(String symbol) throws ELException {
		if (!peek(0).is(symbol))
			return false;
		take();
		return true;
	}

	void expect(String symbol) throws ELException {
		if (!accept(symbol))
			throw lexer.error("此处需要[" + symbol + "]，遇到[" + peek(0).image + "]", peek(0).start);
	}

	ELException unexpected() throws ELException {
		Token t = peek(0);
		return lexer.error(t.kind == Lexer.EOF ? "文本意外结束" : "不应出现[" + t.image + "]", t.start);
	}

	// 当前记号是其中之一时取走它，返回统一的运算符写法
	String operator(String[] operators) throws ELException {
		for (int i = 0; i < operators.length; i++) {
			if (peek(0).is(operators[i])) {
				take();
				// Returns the symbol form, so "and" and "&&" build the same Operation.
				return SYNONYMS.containsKey(operators[i]) ? (String) SYNONYMS.get(operators[i]) : operators[i];
			}
		}
		return null;
	}

	Expression statement() throws ELException {
		// A name followed by = starts an assignment. == is a single token, so "a == 1" stays an
		// expression.
		if (peek(0).kind == Lexer.NAME && peek(1).is("=")) {
			String name = take().image;
			take();
			names.add(name);
			return new Assignment(name, expression());
		}
		return expression();
	}

	Expression expression() throws ELException {
		// The condition is a full binary expression and both branches recurse into expression, so
		// ?: binds loosest and nests to the right: a ? b : c ? d : e means a ? b : (c ? d : e).
		Expression condition = binary(0);
		if (!accept("?"))
			return condition;
		Expression yes = expression();
		expect(":");
		return new Operation("?", new Expression[] { condition, yes, expression() });
	}

	Expression binary(int level) throws ELException {
		if (level == LEVELS.length)
			return unary();
		Expression left = binary(level + 1);
		String op;
		// The loop makes each level left-associative: a - b - c is (a - b) - c.
		while ((op = operator(LEVELS[level])) != null)
			left = new Operation(op, new Expression[] { left, binary(level + 1) });
		return left;
	}

	Expression unary() throws ELException {
		String op = operator(UNARY);
		if (op == null)
			return value();
		// Prefix minus becomes neg to keep it apart from binary -. Recursing into unary allows
		// stacked operators such as --a or not !a.
		return new Operation("-".equals(op) ? "neg" : op, new Expression[] { unary() });
	}

	Expression value() throws ELException {
		Expression base = primary();
		while (true) {
			if (accept(".")) {
				Token t = take();
				// A reserved word is accepted as a property name, so a.empty reads the property
				// empty.
				if (t.kind != Lexer.NAME && t.kind != Lexer.RESERVED)
					throw lexer.error("此处需要属性名，遇到[" + t.image + "]", t.start);
				// The property name is kept as a Literal string and is not added to names.
				base = new Operation(".", new Expression[] { base, new Literal(t.image) });
			} else if (accept("[")) {
				base = new Operation("[", new Expression[] { base, expression() });
				expect("]");
			} else
				return base;
		}
	}

	Expression primary() throws ELException {
		Token t = peek(0);
		if (accept("(")) {
			Expression e = expression();
			expect(")");
			return e;
		}
		if (t.kind == Lexer.NUMBER || (t.kind == Lexer.RESERVED && (t.image.equals("true")
				|| t.image.equals("false") || t.image.equals("null")))) {
			take();
			return new Literal(t.value);
		}
		if (t.kind == Lexer.STRING) {
			take();
			return new StringLiteral((String) t.value);
		}
		if (t.kind != Lexer.NAME)
			throw unexpected();
		// A name followed by ( is a function call and is not recorded as a variable.
		if (peek(1).is("("))
			return function("", take());
		// prefix:name( 三者之间没有空白时是带前缀的函数调用
		if (peek(1).is(":") && peek(2).kind == Lexer.NAME && peek(3).is("(") && t.end == peek(1).start
				&& peek(1).end == peek(2).start) {
			// These two takes drop the prefix and the colon. The adjacency test above keeps ?:
			// working: in c ? a : f(1) the spaces around : leave a as a variable, while c ? a:f(1)
			// : 0 reads a:f(1) as a call.
			take();
			take();
			return function(t.image, take());
		}
		take();
		// Every plain name read here, even when repeated, appears once in the names set.
		names.add(t.image);
		return new NamedValue(t.image);
	}

	Expression function(String prefix, Token name) throws ELException {
		expect("(");
		List args = new ArrayList();
		// An empty argument list is allowed; otherwise the arguments are comma-separated full
		// expressions.
		if (!peek(0).is(")")) {
			do {
				args.add(expression());
			} while (accept(","));
		}
		expect(")");
		FunctionInvocation f = new FunctionInvocation(prefix, name.image, args);
		// Calls are recorded in parse order, so in f(g(1)) g comes before f.
		functions.add(f);
		return f;
	}
}
