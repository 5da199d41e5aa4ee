/*
 * Parses text, caches the tree, evaluates it and coerces the result to the requested type. The two
 * static caches are shared by all instances and keyed by the exact text. Script and mixed parses
 * are cached apart because the same text yields different trees in each mode. Each parse stores
 * its tree in latest, which the name and function queries read, so they describe the last text
 * this instance parsed, whether it came from the cache or not.
 */
package com.solnero.el;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表达式计算器：解析并计算脚本和混合文本。
 * 解析结果按文本缓存，bypassCache为true时不缓存。
 * getVariableNames()和getFunctions()给出最近一次解析用到的变量名和函数调用。
 */
public class ExpressionEvaluatorImpl {
	static final Map scriptCache = Collections.synchronizedMap(new HashMap());
	static final Map mixedCache = Collections.synchronizedMap(new HashMap());

	boolean bypassCache;
	Script latest;

	public ExpressionEvaluatorImpl() {
		this(false);
	}

	public ExpressionEvaluatorImpl(boolean bypassCache) {
		this.bypassCache = bypassCache;
	}

	public Object evaluate(String script, Class expectedType, VariableResolver resolver, FunctionMapper mapper)
			throws ELException {
		Script parsed = (Script) parseExpressionString(script);
		return Coercions.coerce(parsed.evaluate(resolver, mapper), expectedType);
	}

	public Object evaluateMixed(String text, Class expectedType, VariableResolver resolver, FunctionMapper mapper)
			throws ELException {
		Script parsed = (Script) parseExpressionStringMixed(text);
		return Coercions.coerce(parsed.evaluate(resolver, mapper), expectedType);
	}

	/** 计算混合文本，得到带?的SQL语句，参数值加入params */
	public String evaluateSql(String text, List params, VariableResolver resolver, FunctionMapper mapper)
			throws ELException {
		return ((Script) parseExpressionStringMixed(text)).evaluateSql(params, resolver, mapper);
	}

	public Object parseExpressionString(String script) throws ELException {
		return parse(script, false);
	}

	public Object parseExpressionStringMixed(String text) throws ELException {
		return parse(text, true);
	}

	Script parse(String text, boolean mixed) throws ELException {
		Map cache = mixed ? mixedCache : scriptCache;
		// With bypassCache the cache is neither read nor written, so every call builds a fresh
		// tree.
		Script parsed = bypassCache ? null : (Script) cache.get(text);
		if (parsed == null) {
			Parser parser = new Parser(text);
			parsed = mixed ? parser.parseMixed() : parser.parseScript();
			if (!bypassCache)
				cache.put(text, parsed);
		}
		latest = parsed;
		return parsed;
	}

	public Set getVariableNames() {
		// Returns the tree's own set rather than a copy; a cached tree shares it with every
		// evaluator that parses the same text.
		return latest == null ? new HashSet() : latest.variableNames;
	}

	public List getFunctions() {
		return latest == null ? Collections.EMPTY_LIST : latest.functions;
	}
}
