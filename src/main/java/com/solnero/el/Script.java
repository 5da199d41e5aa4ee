/*
 * Result of one parse, which can be evaluated any number of times against different resolvers. A
 * script holds only Expression parts, while mixed text alternates String and Expression parts.
 */
package com.solnero.el;

import java.util.List;
import java.util.Set;

/**
 * 一次解析的结果：脚本的语句列表，或混合文本的文字和表达式，
 * 以及其中用到的变量名和函数调用。
 */
public class Script {
	private List parts;
	private boolean mixed;
	Set variableNames;
	List functions;

	Script(List parts, boolean mixed, Set variableNames, List functions) {
		this.parts = parts;
		this.mixed = mixed;
		this.variableNames = variableNames;
		this.functions = functions;
	}

	/**
	 * 脚本的值是最后一条非空语句的值；混合文本的值是把每个表达式的值写入后的文字。
	 */
	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException {
		StringBuffer buf = new StringBuffer();
		Object ret = null;
		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.get(i);
			if (part instanceof String) {
				buf.append(part);
				continue;
			}
			// Script statements run in order, so an assignment takes effect before later
			// statements read it. "a = 2; a * 3" returns 6 when the resolver returns what
			// setVariable stored.
			ret = ((Expression) part).evaluate(resolver, mapper);
			if (mixed)
				buf.append(Coercions.coerce(ret, String.class));
		}
		// An empty script returns null. In mixed text a null value was written as "" through
		// coerce.
		return mixed ? buf.toString() : ret;
	}

	/**
	 * 把混合文本写成带参数的SQL语句：每个表达式写成?，其值依次加入params；
	 * 位于单引号字符串中的表达式按字符串接入该字符串('||?||')。
	 */
	public String evaluateSql(List params, VariableResolver resolver, FunctionMapper mapper) throws ELException {
		StringBuffer buf = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.get(i);
			if (part instanceof String) {
				buf.append(part);
				// Every single quote in literal text flips quoted, so a doubled '' inside a string
				// flips twice and leaves the state unchanged.
				for (int j = ((String) part).indexOf('\''); j >= 0; j = ((String) part).indexOf('\'', j + 1))
					quoted = !quoted;
				continue;
			}
			Object value = ((Expression) part).evaluate(resolver, mapper);
			// For example, "name like '%${n}%'" becomes name like '%'||?||'%' with n's string
			// value added to params, while "id = ${id}" becomes id = ? with the raw value.
			buf.append(quoted ? "'||?||'" : "?");
			params.add(quoted ? Coercions.coerce(value, String.class) : value);
		}
		return buf.toString();
	}
}
