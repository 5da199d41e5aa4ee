/*
 * Evaluates expression code with one ExpressionEvaluatorImpl, passing itself as both variable
 * resolver and function mapper. Variables from setVariable or run go into one map that persists
 * across runs, and names absent from it resolve to null. resolveFunction returns null for every
 * name.
 */
package com.solnero.rule;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionEvaluatorImpl;
import com.solnero.el.FunctionMapper;
import com.solnero.el.VariableResolver;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ScriptUtil implements FunctionMapper, VariableResolver {
	public ScriptUtil() {

		evaluator = new ExpressionEvaluatorImpl();
		variableMap = new HashMap();
	}

	public void setVariable(String name, Object value) throws ELException {
		variableMap.put(name, value);
	}

	public Object resolveVariable(String name) throws ELException {
		return variableMap.get(name);
	}

	public Method resolveFunction(String prefix, String name) {
		return null;
	}

	Map variableMap = null;
	ExpressionEvaluatorImpl evaluator = null;

	public Object run(String code) throws Exception {
		return run(code, null);
	}

	/**
	 * Given variables are merged into the shared map before evaluation, replacing same-named
	 * entries and staying for later runs; the result is requested as Object.
	 */
	public Object run(String code, HashMap variables) throws Exception {
		if (variables != null)
			variableMap.putAll(variables);
		return evaluator.evaluate(code, Object.class, this, this);
	}

}
