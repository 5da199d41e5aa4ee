/*
 * Holds an ordered set of rule libraries and runs or compiles every rule in them through an
 * expression evaluator inherited from ProjectBase. run() publishes the project in an inheritable
 * thread-local, evaluates each rule in library order, stores each result on its Rule, and reports
 * progress to an optional RunCallback. The static functions registered under Chinese and English
 * aliases (rule calls, rounding, abs, string conversion, SQL, eval, variable declaration) find the
 * running project through that thread-local, so they work only while run() is active on the
 * calling thread or a thread it created. compile() walks the same rules and also compiles each
 * rule named in a run/call expression.
 */
package com.solnero.rule;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionEvaluatorImpl;
import com.solnero.el.FunctionInvocation;
import com.solnero.el.NamedValue;
import com.solnero.el.StringLiteral;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 项目：
 * </p>
 * <p>
 * 描述：项目结构，
 * 这里定义了项目中的所有规则库
 * 
 * 运行和编译时使用VariableManager唯一实例管理变量。
 * </p>
 */
public class Project extends ProjectBase
{
    private static Log log = LogFactory.getLog(Project.class.getName());
    /** 保存规则库的数组 */
    private Object[] libraries;

    /** 项目名 */
    private String name;

    /** 描述 */
    private String description;

    /** 作者*/
    private String author;
    /**
     * Elapsed milliseconds of the most recent run(). It is written in the finally block, so a run
     * that fails still records its time.
     */
    private long runtime;
    
    private String id;


    /**
     * 获取ID
     * @return java.lang.String
     */
    public String getId() {
        return id;
    }


    /**
     * 设置ID
     * @param newId java.lang.String
     */
    public void setId(String newId) {
        id = newId;
    }

    /**
     * 获取libraries
     * @return java.lang.Object[]
     */
    public Object[] getLibraries() {
        return libraries;
    }

    /**
     * 设置libraries
     * @param newLibraries Object[]
     */
    public void setLibraries(Object[] newLibraries) {
        libraries = newLibraries;
    }

    /**
     * 运行工程
     */
    public void run() throws ELException
    {
        // Runs without a callback: no beforeRun/afterRun calls are made and the per-rule debug
        // lines are not logged.
        run( null);
    }
    
    /**
     * Returns null unless run() is in progress on this thread or on a thread that inherited the
     * value. The static f_ functions below depend on this lookup.
     */
    public static Project getCurrentProject(){
    	return (Project)currentProject.get();
    }
    /**
     * 运行工程
     */
    public void run(RunCallback rcb) throws ELException
    {
        long start = System.currentTimeMillis();
        long finish = 0;
        // The shared VariableManager singleton is set on every run, so variables declared by one
        // project are visible to later runs.
        setVariableManager( VariableManager.SINGLETION);
        this.rcb = rcb;
        // Published before initialize() and before any rule is evaluated so that registered
        // functions called during evaluation can find this project.
        currentProject.set(this);
        initialize();
        try {
            //依次运行规则
            for (int i = 0; i < libraries.length; i++) {
                // Every element of libraries must be a Library and every element of its rules a
                // Rule; the casts throw ClassCastException otherwise. Libraries and rules run
                // strictly in array order, so a rule may read values set by earlier ones.
                Library library = (Library) libraries[i];

                //运行库
                Object[] rules = library.getRules();

                for (int j = 0; j < rules.length; j++) {
                    Rule rule = (Rule) rules[j];

                    //计算规则
                    rule.setValue( null);
                    if (rcb != null) {
                        rcb.beforeRun( this, library, rule);
                        log.debug("==>正在运行规则" + rule.getName());
                    }
                    // The value was cleared just before this, so a rule whose evaluation throws is
                    // left with null rather than its result from a previous run.
                    try {
                        rule.setValue( evaluate( rule.getRule()));
                    } catch (ELException vre) {
                        vre.fillInStackTrace();
                        // Wraps the failure with the library and rule names. Evaluation stops at
                        // the first failing rule and later rules keep the null set before their
                        // turn.
                        throw new ELException("计算规则出错，位于库[" + library.getName() + "]，规则[" +
                                              rule.getName() + "]，错误信息:" + vre.getMessage());
                    }
                    if (rcb != null) {
                        log.debug("<==结束运行规则" + rule.getName());
                        rcb.afterRun( this, library, rule);
                    }
                }
            }
        } catch (ELException e) {
            // Rethrown unchanged; the catch exists only so the finally block runs for the
            // ELException path as well.
            throw e;
        } finally {
        	closeConnection();
            currentProject.set(null);
            finish = System.currentTimeMillis();
            runtime = finish - start;
            // Runtime is logged in seconds, e.g. 1530 ms is logged as 1.53.
            log.info("计算工程[" + name + "]耗时: " + ((float) runtime / 1000) + "秒");
        }
    }
    /**
     * Inheritable, so threads started while a run is active see the same project; it is cleared in
     * run()'s finally block.
     */
    public static InheritableThreadLocal currentProject = new InheritableThreadLocal();

    /**
     * Callback of the current run, read again by f_runRule so rules called from expressions are
     * also reported (with a null library).
     */
    RunCallback rcb = null;

    /**
     * 获取runtime
     * @return long
     */
    public long getRuntime() {
        return runtime;
    }

    /**
     * 设置runtime
     * @param newRuntime long
     */
    public void setRuntime(long newRuntime) {
        runtime = newRuntime;
    }
    /**
     * 方法名和方法映象
     */
    static HashMap methodMap = null;
    /**
     * Function name to help text, filled only by regiesterMethodWithHelp; methodMap maps
     * expression function names to the static Method objects the evaluator invokes.
     */
    static HashMap methodHelpMap = null;
    /**
     * 扩展function
     */
    public Method resolveFunction(String prefix, String name)
    {
        System.err.println("解析方法[" + name + "]");
        // The prefix is ignored, so "x:round" and "round" resolve to the same entry; an unknown
        // name yields null.
        Method method = (Method) methodMap.get( name);
        return method;
    }

    public static void regiesterMethod(String name, Method method)
    {
        // Accepts the result of getMethod below, which is null when the lookup failed; a null
        // method is skipped instead of stored.
        if (method != null)
            methodMap.put( name, method);
    }

    public static void regiesterMethod(String name, String methodName, Class clazz, Class[] paramTypes) throws Exception
    {
        System.err.println("正在注册函数[" + methodName + "]");
        // Class.getMethod throws NoSuchMethodException when no public method matches the exact
        // parameter types, and that exception propagates to the caller.
        Method method = clazz.getMethod( methodName, paramTypes);
        if (method != null) {
            System.err.println("注册函数[" + methodName + "]" + "到[" + name + "]");
            // HashMap.put replaces any earlier registration under the same name.
            methodMap.put( name, method);
        }
    }

    public static void regiesterMethodWithHelp(String name, String methodName, Class clazz, Class[] paramTypes,
                                               String help) throws Exception
    {
        regiesterMethod( name, methodName, clazz, paramTypes);
        // Help is stored only after registration succeeds, because an exception from
        // regiesterMethod skips this line.
        methodHelpMap.put( name, help);
    }

    public static void clearMethods()
    {
        // Replaces only methodMap; methodHelpMap keeps its entries, including every built-in alias
        // registered in the static block.
        methodMap = new HashMap();
    }

    public static void removeMethod(String name)
    {
        methodMap.remove( name);
    }

    public static Method getMethod(String name, Class clazz, Class[] paramTypes)
    {
        try {
            // Any failure, such as a missing method or a security exception, is turned into null.
            return clazz.getMethod( name, paramTypes);
        } catch (Exception e) {
            return null;
        }
    }

    static {
        try {
            // Runs once at class load. A failure here becomes a RuntimeException, which makes
            // class initialization fail, so Project cannot be used at all.
            methodMap = new HashMap();
            methodHelpMap = new HashMap();
            // Aliases come in pairs: each English name and its Chinese name share the same target
            // method, so both spellings behave the same in expressions.
            regiesterMethod(
                "run",
                "f_runRule",
                Project.class,
                new Class[] { String.class});
            regiesterMethod(
                "运行",
                "f_runRule",
                 Project.class,
                new Class[] { String.class});
            regiesterMethod(
                "call",
                "f_runRule",
                Project.class,
                new Class[] { String.class});
			regiesterMethod(
                "调用",
                "f_runRule",
                 Project.class,
                new Class[] { String.class});          
			regiesterMethod(
                "abs",
                "f_abs",
                 Project.class,
                new Class[] { Object.class});              
			regiesterMethod(
                "round",
                "f_round",
                Project.class,
                new Class[] { Object.class, Integer.class});
			regiesterMethod(
                "floor",
                "f_floor",
                Project.class,
                new Class[] { Object.class, Integer.class});   
			regiesterMethod(
                "ceil",
                "f_ceil",
                Project.class,
                new Class[] { Object.class, Integer.class});
			regiesterMethod(
                "string",
                "f_string",
                Project.class,
                new Class[] { Object.class});    
			regiesterMethod(
                "concat",
                "f_concat",
                Project.class,
                new Class[] { Object.class, Object.class});  

			regiesterMethod(
                "查询",
                "f_sql_value",
                Project.class,
                new Class[] { Object.class, Object.class});      

			regiesterMethod(
                "sql",
                "f_sql_value",
                Project.class,
                new Class[] { Object.class, Object.class});    
                	
			regiesterMethod(
                "sqlc",
                "f_sql_result",
                Project.class,
                new Class[] { Object.class});      
			regiesterMethod(
                "查找",
                "f_sql_result",
                Project.class,
                new Class[] { Object.class});      
			regiesterMethod(
                "eval",
                "f_eval",
                Project.class,
                new Class[] { Object.class});               
			regiesterMethod(
                "执行",
                "f_eval",
                Project.class,
                new Class[] { Object.class});    
			regiesterMethod(
                "输入",
                "f_set_in",
                Project.class,
                new Class[] { Object.class});                   
			regiesterMethod(
                "input",
                "f_set_in",
                Project.class,
                new Class[] { Object.class});    			
			regiesterMethod(
				"输出",
				"f_set_out",
				Project.class,
				new Class[] { Object.class});                   
			regiesterMethod(
				"output",
				"f_set_out",
				Project.class,
				new Class[] { Object.class});    			
			regiesterMethod(
				"输入输出",
				"f_set_inout",
				Project.class,
				new Class[] { Object.class});                   
			regiesterMethod(
				"inout",
				"f_set_inout",
				Project.class,
				new Class[] { Object.class}); 
        } catch (Exception e) {
            // The original exception is dropped; only the fixed message remains.
            throw new RuntimeException("初始化函数列表失败!");
        }
    }

    /**
     * Static entry that forwards to the running project; it requires a run in progress, as
     * getCurrentProject() returns null otherwise.
     */
    public static void fs_runRule(String name)throws ELException{
    	Project project = getCurrentProject();
    	project.f_runRule(name);
    }
    public void f_runRule(String name)throws ELException{
        RulePO ruledata;
        try{

			// The rule is loaded by name through ruleDao, which compile() creates, and is built
			// fresh on each call, so its value does not persist between calls.
			ruledata = ruleDao._findByName(name);
			Rule rule = RuleDAO.createRule( ruledata);

			//计算规则
			rule.setValue( null);
			// No library is known for a rule called by name, so the callback receives null for it.
			if (rcb != null) {
				rcb.beforeRun( this, null, rule);
			}
			try {
				// Evaluated with this project's evaluator and values, so the called rule sees
				// variables set by the caller.
				rule.setValue( evaluate( rule.getRule()));
			} catch (ELException vre) {
				vre.fillInStackTrace();
				throw new ELException("调用规则["+name+"]出错，错误信息:" + vre.getMessage());
			}
			if (rcb != null) {
				rcb.afterRun( this, null, rule);
			}        	
        }catch(HibernateException e){
        	// Lookup failures are reported as ELException, so callers handle a missing rule and an
        	// evaluation error the same way.
        	throw new ELException("查找调用规则["+name+"]出错，错误信息:" + e.getMessage());
        }
    }
    /**
     * 进行四舍五入
     * @param value 要进行四舍五入的对象，必须是数字
     * @param degree1 保留小数位数
     * @return 如果是浮点数则四舍五入保留小数，如果是整数则原数返回
     * @throws ELException 如果参数非数字则抛出本异常
     */
    public static Object f_round(Object value, Integer degree1) throws ELException
    {
        // degree1 must not be null, since intValue() is called before any type check.
        int degree = degree1.intValue(); 
        try{
			// Integer and Long are returned unchanged whatever the degree; only Double and Float
			// are rounded, and both come back as Double.
			if (value instanceof Integer){
				return value;
			}else if (value instanceof Long){
				return value;
			}else if (value instanceof Double){
				Double doubleValue = (Double) value;
		
				// BigDecimal.valueOf works from Double.toString, so 2.675 becomes the decimal
				// 2.675 and rounds HALF_UP at degree 2 to 2.68. A negative degree rounds left of
				// the point: 123.4 at degree -1 gives 120.0.
				BigDecimal dec = BigDecimal.valueOf( doubleValue.doubleValue());
				dec = dec.setScale( degree, BigDecimal.ROUND_HALF_UP);
				return new Double( dec.doubleValue());
			}else if(value instanceof Float){
				Float val = (Float) value;
			
				// The Float goes through its own toString, e.g. 1.005f is "1.005" and rounds to
				// 1.01 at degree 2, instead of through the float's wider binary value.
				BigDecimal dec =new BigDecimal(val.toString());
				dec = dec.setScale( degree, BigDecimal.ROUND_HALF_UP);
				return new Double( dec.doubleValue());
			}else{
				// Any other type, including null, BigDecimal and String, is rejected.
				throw new ELException("对象不能进行四舍五入运算");
			}
        }catch (ArithmeticException e){
			throw new ELException("四舍五入"+value+", 保留"+degree+"位小数出错");
        }
    }
    
    /**
     * 进行舍入
     * @param value 要进行舍入的对象，必须是数字
     * @param degree1 保留小数位数
     * @return 如果是浮点数则舍入保留小数，如果是整数则原数返回
     * @throws ELException 如果参数非数字则抛出本异常
     */
    public static Object f_floor(Object value, Integer degree1) throws ELException
    {
        int degree = degree1.intValue(); 
        try{
			if (value instanceof Integer){
				return value;
			}else if (value instanceof Long){
				return value;
			}else if (value instanceof Double){
				Double doubleValue = (Double) value;
		
				BigDecimal dec = BigDecimal.valueOf( doubleValue.doubleValue());
				// ROUND_FLOOR moves toward negative infinity: 1.29 at degree 1 gives 1.2, and
				// -1.21 gives -1.3.
				dec = dec.setScale( degree, BigDecimal.ROUND_FLOOR);
				return new Double( dec.doubleValue());
			}else if(value instanceof Float){
				Float val = (Float) value;
			
				BigDecimal dec =new BigDecimal(val.toString());
				dec = dec.setScale( degree, BigDecimal.ROUND_FLOOR);
				return new Double( dec.doubleValue());
			}else{
				throw new ELException("对象不能进行舍入运算");
			}
        }catch (ArithmeticException e){
			throw new ELException("舍入"+value+", 保留"+degree+"位小数出错");
        }
    }
    
    /**
     * 进行进位舍入
     * @param value 要进行进位舍入的对象，必须是数字
     * @param degree1 保留小数位数
     * @return 如果是浮点数则进位舍入保留小数，如果是整数则原数返回
     * @throws ELException 如果参数非数字则抛出本异常
     */
    public static Object f_ceil(Object value, Integer degree1) throws ELException
    {
        int degree = degree1.intValue(); 
        try{
			if (value instanceof Integer){
				return value;
			}else if (value instanceof Long){
				return value;
			}else if (value instanceof Double){
				Double doubleValue = (Double) value;
		
				BigDecimal dec = BigDecimal.valueOf( doubleValue.doubleValue());
				// ROUND_CEILING moves toward positive infinity: 1.21 at degree 1 gives 1.3, and
				// -1.29 gives -1.2.
				dec = dec.setScale( degree, BigDecimal.ROUND_CEILING);
				return new Double( dec.doubleValue());
			}else if(value instanceof Float){
				Float val = (Float) value;
			
				BigDecimal dec =new BigDecimal(val.toString());
				dec = dec.setScale( degree, BigDecimal.ROUND_CEILING);
				return new Double( dec.doubleValue());
			}else{
				throw new ELException("对象不能进行进位舍入运算");
			}
        }catch (ArithmeticException e){
			throw new ELException("进位舍入"+value+", 保留"+degree+"位小数出错");
        }
    }
    
    /**
     * 计算绝对值
     * @param value 要进行计算绝对值的对象，必须是数字
     * @return 计算之值，有可能为浮点数
     * @throws ELException 如果参数为空或非数字则抛出本异常
     */
    public static Object f_abs(Object value) throws ELException
    {
        try {
        	if (value instanceof Integer){
				Integer val = (Integer) value;
				// Math.abs(Integer.MIN_VALUE) overflows and returns Integer.MIN_VALUE itself;
				// Long.MIN_VALUE behaves the same in the next branch.
				return new Integer(Math.abs(val.intValue()));
			}else if (value instanceof Long){
				Long val = (Long) value;
				return new Long(Math.abs(val.longValue()));
			}else if (value instanceof Double){
				Double doubleValue = (Double) value;
		
				return new Double(Math.abs(doubleValue.doubleValue()));
			}else if(value instanceof Float){
				Float floatValue = (Float) value;
				// The float result is widened to Double, so 0.1f comes back as
				// 0.10000000149011612.
				return new Double(Math.abs(floatValue.floatValue()));
			}else{
				throw new ELException("对象不能进行绝对值运算");
			}
        } catch (ArithmeticException e) {
            throw new ELException("对" + value + "求绝对值出错");
        }
    }
    
    /**
     * 转换为字符串，数字不使用分组
     * 
     * @param value 要转换的对象
     * @return 转换后的字符串
     */
    public static Object f_string(Object value)
    {
        // The number format follows the JVM default locale, so the decimal separator may differ
        // from "."; with grouping off, 1234567 becomes "1234567".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false); //不允许分组
		// Integer and Long carry no fraction, so the format's default fraction limit does not
		// affect them.
		if (value instanceof Integer){
			Integer val = (Integer)value;
			return nf.format(val.intValue());
		}else if (value instanceof Long){
			Long val = (Long) value;
			return nf.format(val.longValue());
		}else if (value instanceof Double){
			Double doubleValue = (Double) value;
			nf.setMaximumFractionDigits(340); //double最多有340位小数，不截断
			return nf.format(doubleValue.doubleValue());
		}else if(value instanceof Float){
			Float floatValue = (Float) value;
			// Unlike Double, Float keeps the default maximum fraction digits (3 for a number
			// instance), so 1.23456f becomes "1.235".
			return nf.format(floatValue.floatValue());		
		} else{
			// Everything else uses String.valueOf: null becomes "null" and BigDecimal uses its own
			// toString.
			return String.valueOf(value);
		}
    }
    
    /**
     * 进行字符串连接运算
     * 如果是数字类型则先转换为字符串
     * @param left 运算左值
     * @param right 运算右值
     * @return 将两边的字符串拼接后返回
     */
    public static Object f_concat(Object left, Object right)
    {
		StringBuffer buf = new StringBuffer();
		// Numeric operands are formatted through f_string, so concat(1234567, 0.5) gives
		// "12345670.5" with no grouping separators.
		if( left instanceof Integer||left instanceof Long||left instanceof Float||left instanceof Double||left instanceof BigInteger||left instanceof BigDecimal){
			buf.append(f_string(left));
		}else{
			// StringBuffer.append(Object) writes "null" for a null operand, so concat(null, "a")
			// gives "nulla".
			buf.append(left);		
		}	
		if( right instanceof Integer||right instanceof Long||right instanceof Float||right instanceof Double||right instanceof BigInteger||right instanceof BigDecimal){
			buf.append(f_string(right));
		}else{
			buf.append(right);		
		}
		return buf.toString();
    }
    
    /**
     * 计算字符串之值
     * @param code 要计算的脚本
     * @return 返回计算结果，code为空时返回null
     * @throws ELException 
     */
	public static Object f_eval(Object code) throws ELException {
		// A null script yields null without looking up the project; any other value is converted
		// with String.valueOf before evaluation.
		if (code == null)
			return null;
		// Requires a run in progress, because the script is evaluated against that project's
		// variables.
		Project project = getCurrentProject();
		return project.evaluate(String.valueOf(code));
	}
    
    /**
     * 计算SQL之值
     * @param sql 要计算的SQL语句
     * @param defval 如果计算出错时的返回值
     * @return 返回计算结果，如果出错则返回默认值
     * @throws ELException 
     */
	public static Object f_sql_value(Object sql, Object defval) throws ELException {
		try {
			Project project = getCurrentProject();
			List params = new ArrayList();
			// evaluateSql expands expressions inside the SQL text and appends their values to
			// params, which getSqlValue then receives along with the rewritten statement.
			String sqlstr = project.evaluator.evaluateSql(String.valueOf(sql), params, project, project);
			return project.getSqlValue(sqlstr, params);
		} catch (Exception e){
			// Every Exception, including a missing current project, an expansion error or a query
			// failure, yields defval instead of propagating.
			return defval;
		}
	}

    /**
     * 计算SQL结果集
     * @param sql 要计算的SQL语句
     * @return 查询结果集
     */
	public static Object f_sql_result(Object sql) throws ELException {
		Project project = getCurrentProject();
		List params = new ArrayList();
		String sqlstr = project.evaluator.evaluateSql(String.valueOf(sql), params, project, project);
		// No fallback here: expansion and query errors reach the caller.
		return project.getSqlResultSet(sqlstr, params);
	}
    
    /**
     * 设置用户输入变量
     * @param var 以逗号分隔的变量名列表，为空时不做处理
     * @throws ELException
     */
	public static void f_set_type_in(Object var) throws ELException {
		// The project is read before the null check, so a null var returns without touching it.
		Project project = getCurrentProject();
		if (var == null)
			return;
		String line = String.valueOf(var);
		// Names are comma separated and trimmed, so "a, b" declares "a" and "b".
		String[] names = line.split(",");
		for (int i=0; i<names.length; i++){
			String name = names[i].trim();
			// An existing variable from the shared manager is reused and retyped; otherwise a new
			// simple variable is created.
			Variable variable = VariableManager.SINGLETION.findByName(name);
			if (variable==null){
				variable = VariableManager.createVariable(Variable.TYPE_SIMPLE);
			}
			variable.setName(name);
			variable.setType(Variable.DATA_INPUT);
			project.addLocalVariable(variable);
			// A value supplied in the project's inputs map overrides the current value for that
			// name before the default is taken.
			if (project.getInputs().containsKey(name)){
				Object value = project.getInputs().get(name);
				project.getValueMap().put(name, value);
			}
			// The default becomes the current value, which is null when neither the inputs nor
			// earlier evaluation supplied one.
			variable.setDefault(project.getValueMap().get(name));
		}
	}
    
    /**
     * 设置变量类型
     * @param var 以逗号分隔的变量名列表，为空时不做处理
     * @param type 变量类型
     * @throws ELException
     */
	public static void f_set_type(Object var, int type) throws ELException {
		Project project = getCurrentProject();
		if (var == null)
			return;
		String line = String.valueOf(var);
		String[] names = line.split(",");
		for (int i=0; i<names.length; i++){
			String name = names[i].trim();
			Variable variable = VariableManager.SINGLETION.findByName(name);
			if (variable==null){
				variable = VariableManager.createVariable(Variable.TYPE_SIMPLE);
			}
			variable.setName(name);
			variable.setType(type);
			// Output and input-output declarations always clear the default, unlike f_set_type_in,
			// which keeps the current value.
			variable.setDefault(null);
			project.addLocalVariable(variable);
		}
	}
    
    /**
	 * 设置用户输出变量
	 * @param var 以逗号分隔的变量名列表，为空时不做处理
	 * @throws ELException
	 */
	public static void f_set_out(Object var) throws ELException {
		// Declares each listed name as an output variable.
		f_set_type(var, Variable.DATA_OUTPUT);
	}
    
    /**
	 * 设置用户输入变量
	 * @param var 以逗号分隔的变量名列表，为空时不做处理
	 * @throws ELException
	 */
	public static void f_set_in(Object var) throws ELException {
		// Input declarations need the extra step of reading the project's inputs, so they use
		// f_set_type_in rather than f_set_type.
		f_set_type_in(var);
	}
    /**
	 * 设置用户输入输出变量
	 * @param var 以逗号分隔的变量名列表，为空时不做处理
	 * @throws ELException
	 */
	public static void f_set_inout(Object var) throws ELException {
		// Declares each listed name as both input and output, with no default.
		f_set_type(var, Variable.DATA_INPUT_AND_OUTPUT);
	}
    
	/**
	 * Loads a rule by name and compiles its script, which in turn compiles rules it calls.
	 */
	protected void compileRule(String name)throws ELException{
        RulePO ruledata;
        try{

			ruledata = ruleDao._findByName(name);
			Rule rule = RuleDAO.createRule( ruledata);
			compile(rule.getRule());
			return;
        }catch(HibernateException e){
        	throw new ELException("查找调用规则["+name+"]出错，错误信息:" + e.getMessage());
        }		
	}
    /**
     * 编译规则，同时编译其中调用的规则
     * @param script
     * @exception ELException
     */
    protected void compile(String script) throws ELException
    {
        // The function list is read right after this compile and before the nested compileRule
        // calls, which compile other scripts through the same evaluator.
        _compile_(script);
        List functions = evaluator.getFunctions();
        _getAllVariables_();
        Iterator it = functions.iterator();
	
        while(it.hasNext()){
        	FunctionInvocation func = (FunctionInvocation)it.next();
			String functionName = func.getFunctionName();
			String localName = null;
			// A prefix before ':' is stripped, so "x:call" and "call" are both recognised as rule
			// calls.
			int index = functionName.indexOf(':');
			if (index==-1){
				localName = functionName;
			} else {
				localName = functionName.substring(index+1);
			}
			String ruleName = null;
			if ("run".equals(localName)||"call".equals(localName)||"调用".equals(localName)||"运行".equals(localName)) {
            	// Only the first argument names the rule: a string literal supplies its text, and
            	// a bare identifier supplies the identifier name itself, not its value.
            	Object param1 = func.getArgumentList().get(0);
				if(param1 instanceof StringLiteral){
					ruleName = (String)((StringLiteral)param1).getValue();            
				} else {
					ruleName = ((NamedValue)param1).getName();            
				}				
				// Each called rule is compiled when it is found, so rules reachable only through
				// run/call expressions are compiled too.
				compileRule(ruleName);
			}			
		}
    }
    
    public void compile() throws ELException
    {
        // Variable tables are rebuilt on every compile(), so results from an earlier compile do
        // not carry over.
        varAll = new HashMap();
        varInputs = new HashMap();
        varOutputs = new HashMap();
        // ruleDao and evaluator created here are the ones f_runRule and the SQL functions later
        // use.
        ruleDao = new RuleDAO();
        try {
            setVariableManager( VariableManager.SINGLETION);
            // A new evaluator is built each time, so functions and variables from a previous
            // compile do not carry over.
            evaluator = new ExpressionEvaluatorImpl( true);
            for (int i = 0; i < libraries.length; i++) {
                Library library = (Library) libraries[i];
                //运行库
                Object[] rules = library.getRules();
                for (int j = 0; j < rules.length; j++) {
                    Rule rule = (Rule) rules[j];
                    compile(rule.getRule());
                }
            }
        } finally {
        	// The connection opened for rule lookups is closed even when compilation fails.
        	closeConnection();
        }
    }

    /**
     * 获取项目名称
     * @return String
     */
    public String getName()
    {
        return name;
    }

    /**
     * 设置项目名称
     * @param newName String
     */
    public void setName(String newName)
    {
        name = newName;
    }

    /**
     * 获取描述
     * @return String
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * 设置描述
     */
    public void setDescription(String newDescription)
    {
        description = newDescription;
    }

    /**
     * 获取作者
     * @return String
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * 设置作者
     * @param newAuthor String
     */
    public void setAuthor(String newAuthor)
    {
        author = newAuthor;
    }

}
