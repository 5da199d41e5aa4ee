/*
 * Tests ScriptUtil and the com.solnero.el evaluator. It covers semicolon-separated statements
 * evaluated on a variable map, EL operator precedence and number coercion, empty and the
 * conditional operator, and property access on maps, lists, arrays and beans. It also covers mixed
 * text with ${...} parts, parse-time collection of variables and functions, and the ELException
 * messages for bad input. run builds a new map for each call, with x, a map m, a list, an int
 * array and a Rule bean named 规则一.
 */
package com.solnero.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionEvaluatorImpl;
import com.solnero.el.FunctionInvocation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ScriptUtilTest {

	private Object run(String code) throws Exception {
		HashMap variables = new HashMap();
		variables.put("x", Integer.valueOf(3));
		HashMap m = new HashMap();
		m.put("k", "v");
		variables.put("m", m);
		variables.put("list", Arrays.asList(new Object[] { "a", "b" }));
		variables.put("array", new int[] { 5, 6 });
		Rule rule = new Rule();
		rule.setName("规则一");
		variables.put("rule", rule);
		// The result is the value of the last statement; assignments store into the map.
		return new ScriptUtil().run(code, variables);
	}

	private void assertFails(String code, String message) throws Exception {
		try {
			run(code);
			fail(code);
		} catch (ELException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
		}
	}

	@Test
	public void runEvaluatesStatementsOnTheMap() throws Exception {
		// a = 2 * 3 = 6, then a + 1 = 7, returned as a Long.
		assertEquals(Long.valueOf(7), run("a = 2 * x; a + 1"));
		assertEquals("v", run("m.k"));
		// Empty statements and a trailing semicolon are ignored.
		assertEquals(Long.valueOf(2), run("甲 = 1;; 甲 + 1;"));
	}

	@Test
	public void operatorsFollowElPrecedence() throws Exception {
		assertEquals(Long.valueOf(7), run("1 + 2 * 3"));
		assertEquals(Long.valueOf(9), run("(1 + 2) * 3"));
		// Unary minus keeps x's Integer type, while binary arithmetic on whole numbers returns a
		// Long.
		assertEquals(Integer.valueOf(-3), run("-x"));
		assertEquals(Boolean.TRUE, run("true || false && false"));
		// 1 < 2 is evaluated first, then compared with true.
		assertEquals(Boolean.TRUE, run("1 < 2 == true"));
		assertEquals(Boolean.TRUE, run("x eq 3 and not (x gt 3)"));
		assertEquals(Long.valueOf(1), run("7 mod 3"));
	}

	@Test
	public void numbersAreCoercedByElRules() throws Exception {
		// Division always gives a Double, so 7 / 2 is 3.5 and not 3.
		assertEquals(Double.valueOf(3.5), run("7 / 2"));
		assertEquals(Double.valueOf(3.5), run("7 div 2"));
		assertEquals(Double.valueOf(2.5), run("1.5 + 1"));
		// The string '1' is coerced to a number before the addition.
		assertEquals(Long.valueOf(3), run("'1' + 2"));
		assertEquals(Double.valueOf(3000), run("3e3"));
		// null counts as 0 in arithmetic, but null < 1 is still false.
		assertEquals(Long.valueOf(0), run("null + null"));
		assertEquals(Boolean.TRUE, run("1 == '1'"));
		assertEquals(Boolean.FALSE, run("null < 1"));
		assertFails("'a' * 1", "无法将[a]转换为数字");
		assertFails("1 % 0", "出错");
	}

	@Test
	public void emptyAndConditional() throws Exception {
		assertEquals(Boolean.TRUE, run("empty ''"));
		assertEquals(Boolean.TRUE, run("empty nothing"));
		assertEquals(Boolean.FALSE, run("empty list"));
		assertEquals("big", run("x > 2 ? 'big' : 'small'"));
		assertEquals("small", run("x > 5 ? 'big' : 'small'"));
	}

	@Test
	public void propertiesOfMapsListsArraysAndBeans() throws Exception {
		assertEquals("v", run("m['k']"));
		assertEquals("b", run("list[1]"));
		// An index past the end gives null, as does a property of an unknown variable, while a
		// missing bean property throws.
		assertNull(run("list[5]"));
		assertEquals(Integer.valueOf(6), run("array[1]"));
		assertEquals("规则一", run("rule.name"));
		assertNull(run("nothing.name"));
		assertFails("rule.nosuch", "没有属性[nosuch]");
	}

	@Test
	public void mixedTextWritesEachValueIn() throws Exception {
		ScriptUtil resolver = new ScriptUtil();
		// The same ScriptUtil serves as variable resolver and function mapper; y is never set, so
		// it is written as empty text.
		resolver.setVariable("x", Long.valueOf(4));
		Object text = new ExpressionEvaluatorImpl().evaluateMixed("where a=${x + 1} and b='${y}'", Object.class,
				resolver, resolver);
		assertEquals("where a=5 and b=''", text);
	}

	@Test
	public void parseRecordsVariablesAndFunctions() throws Exception {
		// The true argument makes the evaluator record names while parsing; a.b adds only a, and
		// functions are listed in source order, the nested abs last.
		ExpressionEvaluatorImpl evaluator = new ExpressionEvaluatorImpl(true);
		evaluator.parseExpressionString("y = run('r') + a.b + fn:abs(c) + (x ? d : abs(e))");
		assertEquals(new HashSet(Arrays.asList(new String[] { "y", "a", "c", "x", "d", "e" })),
				evaluator.getVariableNames());
		List functions = evaluator.getFunctions();
		assertEquals("run", ((FunctionInvocation) functions.get(0)).getFunctionName());
		assertEquals("fn:abs", ((FunctionInvocation) functions.get(1)).getFunctionName());
		assertEquals("abs", ((FunctionInvocation) functions.get(2)).getFunctionName());
	}

	@Test
	public void errorsAreElExceptions() throws Exception {
		// Plain ScriptUtil knows no abs function; syntax errors report line and column, and
		// unclosed strings or stray characters get their own messages.
		assertFails("abs(1)", "未定义的函数[abs]");
		assertFails("a = 1;\nb = (2", "第2行第7列");
		assertFails("'abc", "字符串没有结束");
		assertFails("1 # 2", "无法识别的字符[#]");
	}

	@Test
	public void syntaxCheck() throws Exception {
		// syntaxCheck parses a script, while syntaxCheckSql checks only the ${...} parts of the
		// SQL.
		ProjectUtil.syntaxCheck("a = 1; b = concat(a, '元')");
		ProjectUtil.syntaxCheckSql("select * from t where id = ${a + 1}");
		try {
			ProjectUtil.syntaxCheck("a = ");
			fail();
		} catch (ELException e) {
		}
		try {
			ProjectUtil.syntaxCheckSql("select ${a +} from t");
			fail();
		} catch (ELException e) {
		}
	}
}
