/*
 * Sets up the tables, then stores three formulas, a rule, a library and a project through the DAO
 * classes. It then runs the project by name with one input and prints the inputs, the outputs and
 * the rule formatted by RuleFormatter. The library is saved first because the rule and the project
 * both take library.getId().
 */
import com.solnero.rule.CreateTable;
import com.solnero.rule.FormulaDAO;
import com.solnero.rule.LibraryDAO;
import com.solnero.rule.LibraryPO;
import com.solnero.rule.Project;
import com.solnero.rule.ProjectDAO;
import com.solnero.rule.ProjectUtil;
import com.solnero.rule.RuleDAO;
import com.solnero.rule.RuleFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * README 中的例子：建表，通过 DAO 存入变量、规则、规则库和工程，
 * 按工程名以输入的数量运行，打印输出和格式化为 HTML 的规则。
 */
public class RuleExample {
	public static void main(String[] args) throws Exception {
		CreateTable.main(args);
		FormulaDAO formulas = new FormulaDAO();
		// 名称, 数据类型, 类型, 输入输出, 序号, 作者, 描述, 公式, 默认值, 例子
		formulas.add("数量", "1", "0", "1", "0", "例子", "输入：购买数量", "", "", "");
		formulas.add("单价", "2", "512", "0", "1", "例子", "公式：十件以上九折", "数量 >= 10 ? 9.0 : 10.0", "", "");
		formulas.add("金额", "2", "0", "2", "2", "例子", "输出：应付金额", "", "", "");
		LibraryPO library = new LibraryPO();
		library.setName("计价");
		new LibraryDAO().save(library);
		String rule = "金额 = round(数量 * 单价, 2)";
		new RuleDAO().add("计算金额", "例子", "0", rule, "按数量计算金额", "例子", library.getId());
		new ProjectDAO().add("订单", "例子", "计算订单金额", new String[] { library.getId() });

		Map inputs = new HashMap();
		// The first argument, if given, must parse as an integer or Integer.valueOf throws. With
		// the default 12, the unit-price formula picks 9.0 because 12 >= 10, so the amount before
		// round is 12 * 9.0 = 108.0.
		inputs.put("数量", Integer.valueOf(args.length > 0 ? args[0] : "12"));
		Project project = ProjectUtil.runProjectByName("订单", inputs);
		System.out.println("输入: " + inputs);
		System.out.println("输出: " + project.getOutputs());
		System.out.println(new RuleFormatter().format(rule));
	}
}
