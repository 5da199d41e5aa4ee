/*
 * Loads stored projects, libraries, rules and formulas and turns them into Project or ProjectBase
 * objects, which can then be run with caller inputs. Each lookup opens a fresh DAO, converts the
 * stored record with that DAO's static factory, and wraps any failure in an ELException carrying
 * the key and the original message. A library or a single rule is wrapped in a new Project, so
 * every run variant follows the same steps: build the project, call setInputs, then run with an
 * optional callback. The syntax checks parse or evaluate an expression and report problems only by
 * throwing.
 */
package com.solnero.rule;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionEvaluatorImpl;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectUtil {
    
    private static Log log = LogFactory.getLog(ProjectUtil.class.getName());
    /**
     * 获取输入变量
     */
    public static final int INPUT_VARIABLE = -1;
    /**
     * 获取所有变量
     */
    public static final int ALL_VARIABLE = 0;
    /**
     * 获取输出变量
     */
    public static final int OUTPUT_VARIABLE = 1;
    
    /**
     * 公式计算结果所存放的临时变量名
     */
    private static final String VAR = "系统内部临时变量";
    
    /**
     * Looks a project up by name. Any exception from the DAO or from createProject becomes an
     * ELException whose message holds the name; the original exception is not attached as its
     * cause.
     */
    public static Project getProjectByName(String pname)throws ELException{

    	ProjectDAO dao = new ProjectDAO();
        Project project = null;
        try {
        	ProjectPO data = dao.findByName(pname);
        	project = ProjectDAO.createProject(data);	       
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找工程["+pname+"]出错，错误信息:"+exp.getMessage());
        }    
        return project;
    }
    
    /**
     * Same as getProjectByName but keyed by id. Both return whatever createProject builds from the
     * record.
     */
    public static Project getProject(String projectid)throws ELException{

    	ProjectDAO dao = new ProjectDAO();
        Project project = null;
        try {
        	ProjectPO data = dao.findById(projectid);
        	project = ProjectDAO.createProject(data);	       
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找工程["+projectid+"]出错，错误信息:"+exp.getMessage());
        }    
        return project;
    }
    
    /**
     * Passes a null callback to the three-argument form.
     */
    public static Project runProjectByName(String pname,Map dimensionValues) throws ELException{
        return runProjectByName(pname, dimensionValues, null);
    }
    
    /**
     * Inputs are set on the freshly built project before run(rcb) is called. That same project is
     * returned so the caller can inspect it after the run. A failed lookup surfaces as ELException
     * before anything runs.
     */
    public static Project runProjectByName(String pname,Map dimensionValues,RunCallback rcb) throws ELException{
        Project project = getProjectByName(pname);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;
        
    }
    
    public static Project runProject(String projectid,Map dimensionValues) throws ELException{
        return runProject(projectid, dimensionValues, null);
    }
    
    /**
     * Id-keyed twin of runProjectByName, with the same set-inputs-then-run order.
     */
    public static Project runProject(String projectid,Map dimensionValues,RunCallback rcb) throws ELException{
        Project project = getProject(projectid);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;
    }
    
    
    /**
     * 将规则库转换加载为Project对象
     * @param libraryid
     * @return Project对象
     * @throws ELException
     */
    public static Project getProjectByLibrary(String libraryid)throws ELException{
        // No project record is read here. The library alone is loaded and becomes the only entry
        // of a new Project's library array.
        LibraryDAO dao = new LibraryDAO();
        Library library = null;
        try {
            LibraryPO data = dao.findById(libraryid);
            library = LibraryDAO.createLibrary(data);              
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找规则库["+libraryid+"]出错，错误信息:"+exp.getMessage());
        }    
        Project project = new Project();
        project.setLibraries(new Object[]{library});
        return project;
    }
    
    /**
     * 将规则库转换加载为Project对象
     * @param libraryName
     * @return Project对象
     * @throws ELException
     */
    public static Project getProjectByLibraryName(String libraryName)throws ELException{
        // Name-keyed counterpart of getProjectByLibrary. The resulting project likewise holds
        // exactly one library.
        LibraryDAO dao = new LibraryDAO();
        Library library = null;
        try {
            LibraryPO data = dao.findByName(libraryName);
            library = LibraryDAO.createLibrary(data);              
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找规则库["+libraryName+"]出错，错误信息:"+exp.getMessage());
        }    
        Project project = new Project();
        project.setLibraries(new Object[]{library});
        return project;
    }
    
    /**
     * 运行规则库
     * @param libraryid
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runLibrary(String libraryid,Map dimensionValues)throws ELException{
        // Delegates with a null callback.
        return runLibrary(libraryid, dimensionValues, null);
    }
    
    /**
     * 运行规则库
     * @param libraryid
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runLibrary(String libraryid,Map dimensionValues,RunCallback rcb)throws ELException{
        // Same build, setInputs, run sequence as runProject, applied to the single-library
        // project.
        Project project = getProjectByLibrary(libraryid);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;        
        
    }
    
    /**
     * 运行规则库，libraryName为规则库名
     * @param libraryName
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runLibraryByName(String libraryName,Map dimensionValues)throws ELException{
        return runLibraryByName(libraryName, dimensionValues, null);
    }
    
    /**
     * 运行规则库，libraryName为规则库名
     * @param libraryName
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runLibraryByName(String libraryName,Map dimensionValues,RunCallback rcb)throws ELException{
        Project project = getProjectByLibraryName(libraryName);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;        
        
    }    
    
    /**
     * 将单一的指定名称的规则转换加载为Project对象
     * @param name
     * @return Project对象
     * @throws ELException
     */
    public static Project getProjectByRuleName(String name)throws ELException{
        // The rule is placed in a new, unsaved Library carrying a fixed internal name, and that
        // library becomes the project's only library. A lone rule therefore runs through the same
        // path as a full library.
        RuleDAO dao = new RuleDAO();
        Rule rule = null;
        try {
            RulePO data = dao.findByName(name);
            rule = RuleDAO.createRule(data);              
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找规则["+name+"]出错，错误信息:"+exp.getMessage());
        }    
        Project project = new Project();
        Library library = new Library();
        library.setName("系统内部临时库");
        library.setRules(new Object[]{rule});
        project.setLibraries(new Object[]{library});
        return project;        
    }  
    
    
    /**
     * 将单一的规则转换加载为Project对象
     * @param ruleid
     * @return Project对象
     * @throws ELException
     */
    public static Project getProjectByRule(String ruleid)throws ELException{
        // Id-keyed version of getProjectByRuleName, building the same one-rule temporary library.
        RuleDAO dao = new RuleDAO();
        Rule rule = null;
        try {
            RulePO data = dao.findById(ruleid);
            rule = RuleDAO.createRule(data);              
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找规则["+ruleid+"]出错，错误信息:"+exp.getMessage());
        }    
        Project project = new Project();
        Library library = new Library();
        library.setName("系统内部临时库");
        library.setRules(new Object[]{rule});
        project.setLibraries(new Object[]{library});
        return project;
    }
    
    /**
     * 运行单条规则
     * @param ruleid
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runRule(String ruleid,Map dimensionValues)throws ELException{
        return runRule(ruleid, dimensionValues, null);
    }
    
    /**
     * 运行单条规则
     * @param ruleid
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runRule(String ruleid,Map dimensionValues,RunCallback rcb)throws ELException{
        // Builds the one-rule project, sets inputs, then runs it.
        Project project = getProjectByRule(ruleid);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;        
        
    }  
    
    /**
     * 运行单条规则
     * @param name
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runRuleByName(String name,Map dimensionValues)throws ELException{
        return runRuleByName(name, dimensionValues, null);
    }    
    
    /**
     * 运行单条规则
     * @param name
     * @param dimensionValues
     * @return
     * @throws ELException
     */
    public static Project runRuleByName(String name,Map dimensionValues,RunCallback rcb)throws ELException{
        // Name-keyed form of runRule with the same order of steps.
        Project project = getProjectByRuleName(name);
        project.setInputs(dimensionValues);
        project.run(rcb);
        
        return project;        
        
    }    
    
    /**
     * 运行公式计算的表达式
     * @param formulaid 公式ID
     * @param inputs 参数表
     * @return 表达式计算结果
     * @throws ELException 计算过程中出现的异常
     */
    public static Object runFormula(String formulaid, Map inputs) throws ELException {
    	
        // The formula record is read only for its name, which serves as the expression text. For a
        // formula named a + b, the script becomes the temporary variable name followed by = a +
        // b;. The result is later read back under that same variable name.
        FormulaDAO dao = new FormulaDAO();
        String script = "";
        try {
            FormulaPO data = dao.findById(formulaid);            
            script = VAR + " = " + data.getName() + "; ";
        } catch (Exception exp) {
            exp.fillInStackTrace();
            throw new ELException("查找规则["+formulaid+"]出错，错误信息:"+exp.getMessage());
        }
        
        // A bare ProjectBase using the shared VariableManager.SINGLETION is built instead of
        // loading a project. It is set up in the same order as in strictSyntaxCheck: inputs,
        // variable manager, initialize, then evaluate.
        ProjectBase project = new ProjectBase();
        project.setInputs(inputs);
        project.setVariableManager(VariableManager.SINGLETION);
        project.initialize();

        project.evaluate(script);

        // If evaluation left the project unable to calculate, the call fails with ELException
        // rather than returning a value.
        if (!project.canCalculated()) {
            throw new ELException("输入参数不足，无法计算表达式");
        }

        // The returned object is whatever the script assigned to the temporary variable.
        return project.getValueMap().get(VAR);
    }        
    
    /**
     * 语法检查
     * @param expressionString
     * @throws ELException
     */
    public static void   syntaxCheck(String expressionString) throws ELException{

        // Only parses; nothing is evaluated. A parse problem comes out as an ELException thrown by
        // parseExpressionString.
        ExpressionEvaluatorImpl evaluator = new ExpressionEvaluatorImpl();
        evaluator.parseExpressionString(expressionString);
    }
    
    /**
     * 对标准SQL进行语法检查
     * @param expressionSql
     * @throws ELException
     */
    public static void   syntaxCheckSql(String expressionSql) throws ELException{

        // Differs from syntaxCheck only in calling parseExpressionStringMixed.
        ExpressionEvaluatorImpl evaluator = new ExpressionEvaluatorImpl();
        evaluator.parseExpressionStringMixed(expressionSql);         
    }    

    /**
     * 严格的语法检查
     * @param expString
     * @throws ELException
     */
    public static void  strictSyntaxCheck(String expString) throws ELException{

        // Unlike syntaxCheck, the expression is actually evaluated on a fresh Project with null
        // inputs. Errors raised during initialization or evaluation therefore propagate to the
        // caller as well.
        Project project = new Project();
        try {
        project.setInputs(null);
        project.setVariableManager(VariableManager.SINGLETION);
        project.initialize();
        
        project.evaluate(expString);
        }
        finally
        {
            // Runs even when initialize or evaluate throws, so closeConnection is called on every
            // path.
            project.closeConnection();
        }
    }
}
