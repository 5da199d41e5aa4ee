/*
 * Checks the HTML that RuleFormatter makes from rule scripts: links and tooltips for variables,
 * functions and keywords, a line-numbered table form, and reference lists of the variables used.
 * setUp builds two variables: an SQL input 价格 and a string 备注 whose formula text holds & and a
 * backslash, to test escaping inside the tooltip script strings.
 */
package com.solnero.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuleFormatterTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.create();
		TestDatabase.addFormula("价格", Variable.DOUBLE, Variable.TYPE_SQL, Variable.DATA_INPUT, "select 1", "");
		TestDatabase.addFormula("备注", Variable.STRING, Variable.TYPE_SIMPLE, 0, "&#39;\\", "");
		VariableManager.refresh();
	}

	private static void assertContains(String html, String part) {
		// The failure message shows both the missing part and the whole HTML.
		assertTrue(part + " 不在 " + html, html.indexOf(part) >= 0);
	}

	@Test
	public void formatLinksEveryPiece() throws Exception {
		String html = new RuleFormatter().format("y = 价格 * 2; run('r') + m.k");
		// y is not a known variable, so its tooltip asks for a new variable; 价格 gets a list of its
		// name, kind, direction, data type and formula.
		assertContains(html, "name=y\"  onmouseover=\"return makeTrue(domTT_activate(this, event, 'caption', '需要新建变量'");
		assertContains(html, "<li>变量名称[价格]<li>变量类型：SQL语句<li>变量流向：输入变量<li>数据类型：实数<li>公式：<pre>select 1</pre>");
		assertContains(html, "'运行规则, 后接规则名称', 'statusText'");
		assertContains(html, ">run</a><span class=\"keyword\">(</span><span class=\"constant\">&#39;r&#39;</span>");
		assertContains(html, "<span class=\"keyword\">.</span><span class=\"property\">k</span>");
		assertContains(html, "</a> <span class=\"keyword\">*</span> <span class=\"constant\">2</span><span class=\"keyword\">;</span> <a");
		// Without line numbers the output has no table.
		assertTrue(html.indexOf("<table") < 0);
		// 提示文字在属性中的脚本字符串里：& 和 \ 也要转义
		assertContains(new RuleFormatter().format("备注"), "<li>公式：<pre>&amp;amp;#39;\\\\</pre>");
	}

	@Test
	public void formatWithLineNumbers() throws Exception {
		// Two source lines give two rows, numbered 1 and 2, with the function abs linked in the
		// second.
		String html = new RuleFormatter().format("a = 1;\nabs(a)", true);
		assertTrue(html.startsWith("<table class=\"codetable\"><tr class=\"codeline\"><td class=\"lineno\">1</td>"));
		assertContains(html, "<td class=\"lineno\">2</td><td class=\"code\"><pre><a class=\"function\"");
		assertContains(html, "取绝对值");
		assertTrue(html.endsWith("</pre></td></tr></table>"));
	}

	@Test
	public void referencesListTheVariablesUsed() throws Exception {
		String code = new RuleFormatter().codeReference("y = abs(价格) + a.b");
		// A split limit of -1 keeps trailing empty pieces, so pieces minus one counts every <br/>:
		// three references, for y, 价格 and a.
		assertEquals(3, code.split("<br/>", -1).length - 1);
		assertContains(code, ">价格</a>");
		assertContains(code, ">y</a>");
		String sql = new RuleFormatter().sqlReference("select * from t where id = ${价格}");
		// The SQL form finds the one variable inside ${...}.
		assertEquals(1, sql.split("<br/>", -1).length - 1);
		assertContains(sql, ">价格</a>");
	}
}
