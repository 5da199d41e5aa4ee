/*
 * Renders rule expression text as HTML with syntax classes, links and mouseover tooltips. format
 * resets the shared state (buf, lineno, hasLineno), hands this object to a new ELParser and runs
 * it between start and finish. Each callback (keyword, variable, function, property, constant,
 * space, newline) appends one piece to the current buffer. With line numbers on, start, newline
 * and finish build a table with one numbered row per line. Variable tooltips come from
 * VariableManager lookups, and function tooltips come from the static help map. sqlReference,
 * codeReference and formatVariables reuse the same buffer to list variable names.
 */
package com.solnero.rule;

import com.solnero.el.ExpressionEvaluatorImpl;
import com.solnero.el.ExpressionFormatter;
import com.solnero.el.format.ELParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RuleFormatter extends ExpressionFormatter {
	/**
	 * Replaced by format and formatVariables on each call, and every callback appends to whichever
	 * buffer is current, so one instance must not render two texts at once.
	 */
	StringBuffer buf = null;
	int lineno = 0;
	boolean hasLineno = false;
	/**
	 * Closes the line-number cell and opens the code cell; start and newline print it after every
	 * number.
	 */
	static final String LINENO = "</td><td class=\"code\"><pre>";
	static final String PREFIX_KEYWORD = "<span class=\"keyword\">";
	static final String POSTFIX_KEYWORD = "</span>";
	/**
	 * Handler opening for a variable VariableManager cannot find; TOOLTIP_START2 is the opening
	 * for a found one, and TOOLTIP_END closes both.
	 */
	static final String TOOLTIP_START1 = " onmouseover=\"return makeTrue(domTT_activate(this, event, 'caption', '需要新建变量', 'content', '";
	static final String TOOLTIP_START2 = " onmouseover=\"return makeTrue(domTT_activate(this, event, 'caption', '变量信息', 'content', '";
	static final String PREFIX_VARIABLE = "<a class=\"variable\" href=\"";
	static final String HREF_VARIABLE = "\" ";
	static final String POSTFIX_VARIABLE = "</a>";

	/**
	 * Opens the first line. With numbering on, it starts the table and first row, so it must run
	 * before any token is appended; otherwise it only counts the line.
	 */
	public void start() {
		lineno++;
		if (hasLineno) {
			buf.append("<table class=\"codetable\"><tr class=\"codeline\"><td class=\"lineno\">");
			buf.append(lineno);
			buf.append(LINENO);

		}
	}

	public void finish() {
		if (hasLineno) {
			buf.append("</pre></td></tr></table>");
		}
	}

	public void keyword(String name) {
		buf.append(PREFIX_KEYWORD).append(name).append(POSTFIX_KEYWORD);
	}

	/**
	 * Each variable link's href is URL_PREFIX + htmlText(name) + URL_POSTFIX, so by default name x
	 * gives formula.jsp?cmd=edit&name=x.
	 */
	String URL_PREFIX = "formula.jsp?cmd=edit&name=";
	String URL_POSTFIX = "";

	public void setUrl(String prefix, String postfix) {
		URL_PREFIX = prefix;
		URL_POSTFIX = postfix;
	}

	/**
	 * Writes a variable as a link whose tooltip depends on the lookup: an unknown name gets a
	 * prompt to create it, and a known one lists name, kind, direction, data type, formula and
	 * example. The name passes through htmlText where it is HTML text, and through escape where it
	 * sits inside the tooltip's quoted string.
	 */
	public void variable(String name) {
		Variable var = VariableManager.SINGLETION.findByName(name);
		buf.append(PREFIX_VARIABLE).append(URL_PREFIX).append(htmlText(name)).
		    append(URL_POSTFIX).append(HREF_VARIABLE);

		if (var == null) {
			buf.append(TOOLTIP_START1);
			buf.append("点击新建变量[").append(escape(name)).append("]");
		} else {
			buf.append(TOOLTIP_START2);
			buf.append("<li>变量名称[").append(escape(name)).append("]");
			buf.append("<li>变量类型：");
			// high byte of the type holds the variable kind
			switch (var.getType() & 0xff00) {
				case Variable.TYPE_SIMPLE:
					buf.append("临时变量或者常量");
					break;
				case Variable.TYPE_SQL:
					buf.append("SQL语句");
					break;
				case Variable.TYPE_FORMULA:
					buf.append("计算公式");
					break;
				default:
					buf.append("临时变量或者常量");
					break;
			}
			buf.append("<li>变量流向：");
			// low byte of the type holds the data direction
			switch (var.getType() & 0xff) {
				case Variable.DATA_INPUT :
					buf.append("输入变量");
					break;
				case Variable.DATA_OUTPUT :
					buf.append("输出变量");
					break;
				case Variable.DATA_INPUT_AND_OUTPUT :
					buf.append("输入输出变量");
					break;
				default :
					buf.append("一般变量");
					break;
			}
			buf.append("<li>数据类型：");
			// FLOAT and TIME have no case here, so they show the undetermined label.
			switch (var.getDataType()) {
				case Variable.DATE:
					buf.append("日期型");
					break;
				case Variable.INTEGER:
					buf.append("整数");
					break;
				case Variable.BOOLEAN:
					buf.append("布尔型");
					break;
				case Variable.DOUBLE:
					buf.append("实数");
					break;
				case Variable.STRING:
					buf.append("字符串");
					break;
				case Variable.RESULTSET:
					buf.append("结果集");
					break;
				default:
					buf.append("不确定");
			}
			// trim is called on the formula and the example, so a found variable must have both
			// non-null.
			buf.append("<li>公式：").append("<pre>").append(escape(var.getFormula().trim())).append("</pre>");
			buf.append("<li>举例：").append("<pre>").append(
					escape(var.getExample().trim())).append("</pre>");
		}
		buf.append(TOOLTIP_END).append(htmlText(name)).append(POSTFIX_VARIABLE);
	}

	/**
	 * Entity-escapes the five HTML special characters for text and attribute use, e.g. a<b becomes
	 * a&lt;b; null passes through as null.
	 */
	private static String htmlText(String value) {
		if (value == null)
			return null;
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&#34;");
					break;
				case '\'':
					out.append("&#39;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}
	// makes text safe for a quoted tooltip argument inside an HTML attribute
	public static String escape(String value){
		// value must be non-null. Ampersands go first, or the & of each entity added by later
		// steps would be encoded again. Each entity is written behind &amp;, so after the browser
		// decodes the attribute the tooltip string still holds an entity: O'Neil becomes
		// O&amp;#39;Neil.
		String ret = value.replaceAll("&", "&amp;amp;");
		// replace rather than replaceAll, so the backslash is taken literally; each one is doubled
		// for the quoted string.
		ret = ret.replace("\\", "\\\\");
		ret = ret.replaceAll("'", "&amp;#39;");
		ret = ret.replaceAll("<", "&amp;lt;");
		ret = ret.replaceAll("\"", "&amp;#34;");
		// \r\n is replaced before \n so that a CRLF break yields a single <br> with no stray \r.
		ret = ret.replaceAll("\r\n", "<br>");
		ret = ret.replaceAll("\n", "<br>");
		return ret;
	}
	/**
	 * Help text per function name, with aliases sharing the same text. Values are appended to the
	 * tooltip unescaped, so quotes in them are already written as \\' and breaks as <br>.
	 */
	static final Map help = new HashMap();
	static {
		help.put("run", "运行规则, 后接规则名称");
		help.put("运行", "运行规则, 后接规则名称");
		help.put("call", "运行规则, 后接规则名称");
		help.put("调用", "运行规则, 后接规则名称");
		help.put("abs", "取绝对值<br>例如abs(-3.14)=3.14");
		help.put("string", "将一个对象转化为字符串<br>可以去掉科学技术法的数字<br>例如string(3e3)=\\'3000\\'");
		help.put("floor", "按给定精度取不大于给定数的最接近的数字<br>例如floor(3.14999999,2)=3.14");
		help.put("ceil", "按给定精度取大于给定数的最接近的数字<br>例如ceil(3.14000001,2)=3.15");
		help.put("round", "按给定精度四舍五入取给定数的最接近的数字<br>例如round(3.1415,2)=3.14<br>再如round(3.1415,3)=3.142");
		help.put("concat", "连接两个字符串，注意它自动转换数字<br>例如concat(\\'hello\\', \\' world!\\')=\\'hello world!\\'<br>再如concat(3e3, \\'元\\')=\\'3000元\\'");
	}
	static final String TOOLTIP_START = " onmouseover=\"return makeTrue(domTT_activate(this, event, 'caption', '函数帮助', 'content', '";
	/**
	 * Shared closing of every tooltip handler, used by both variable and function.
	 */
	static final String TOOLTIP_END = "', 'statusText', 'I am not long for this world!', 'trail', true));\">";

	static final String PREFIX_FUNCTION = "<a class=\"function\" href=\"#\"";
	static final String NODOCUMENT = "没有相关文档";
	static final String POSTFIX_FUNCTION = "</a>";
	/**
	 * Writes a function name as a link with a help tooltip; names not in help get NODOCUMENT. The
	 * lookup is an exact, case-sensitive HashMap key match.
	 */
	public void function(String name) {
		buf.append(PREFIX_FUNCTION).append(TOOLTIP_START);
		String helpdoc = (String) help.get(name);
		if (helpdoc != null)
			buf.append(helpdoc);
		else
			buf.append(NODOCUMENT);
		buf.append(TOOLTIP_END).append(htmlText(name)).append(POSTFIX_FUNCTION);
	}

	static final String LINE_END = "</pre></td></tr><tr class=\"codeline\"><td class=\"lineno\">";

	/**
	 * With numbering on, ends the current row and opens the next, numbered lineno; otherwise
	 * appends the given separator text as is.
	 */
	public void newline(String name) {
		lineno++;
		if (hasLineno) {
			buf.append(LINE_END);
			buf.append(lineno);
			buf.append(LINENO);
		} else
			buf.append(name);
	}

	public void space(String name) {
		buf.append(name);
	}

	static final String PREFIX_PROPERTY = "<span class=\"property\">";
	static final String POSTFIX_PROPERTY = "</span>";

	public void property(String name) {
		buf.append(PREFIX_PROPERTY).append(htmlText(name)).append(POSTFIX_PROPERTY);
	}

	static final String PREFIX_CONSTANT = "<span class=\"constant\">";
	static final String POSTFIX_CONSTANT = "</span>";

	public void constant(String name) {
		buf.append(PREFIX_CONSTANT).append(htmlText(name)).append(POSTFIX_CONSTANT);
	}

	public String format(String rule) throws Exception {
		return format(rule, false);
	}

	/**
	 * Resets all shared state, then runs Expressions between start and finish so the table tags
	 * enclose every token. An exception from the parser propagates and leaves buf half written.
	 */
	public String format(String rule, boolean hasLineno) throws Exception {
		this.hasLineno = hasLineno;
		lineno = 0;
		buf = new StringBuffer();
		ELParser parser = new ELParser(new StringReader(rule));

		parser.setFormatter(this);
		start();
		parser.Expressions();
		finish();
		return buf.toString();
	}

	/**
	 * Lists the variable names that parseExpressionStringMixed finds in code, in the same form as
	 * codeReference.
	 */
	public String sqlReference(String code) throws Exception {
		ExpressionEvaluatorImpl eval = new ExpressionEvaluatorImpl(true);
		eval.parseExpressionStringMixed(code);
		Set names = eval.getVariableNames();
		return formatVariables(names);
	}

	public String codeReference(String code) throws Exception {
		ExpressionEvaluatorImpl eval = new ExpressionEvaluatorImpl(true);
		eval.parseExpressionString(code);
		Set names = eval.getVariableNames();
		return formatVariables(names);
	}

	/**
	 * Renders each name as a variable link followed by <br/>, in the set's iteration order, with
	 * numbering forced off. An empty set gives an empty string, since start and finish then append
	 * nothing. For example {a, b} yields link a, <br/>, link b, <br/>.
	 */
	public String formatVariables(Set names) {
		hasLineno = false;
		lineno = 0;
		buf = new StringBuffer();
		start();
		Iterator it = names.iterator();
		while (it.hasNext()) {
			String var = (String) it.next();
			variable(var);
			newline("<br/>");
		}
		finish();
		return buf.toString();
	}
}
