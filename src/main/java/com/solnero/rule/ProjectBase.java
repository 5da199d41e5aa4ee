/*
 * Acts as both the variable resolver and the function mapper for the expression evaluator,
 * computing each variable on demand from its definition in variableManager or, failing that, in
 * localVariables. A variable is computed according to its kind: either as a SQL query on a
 * connection fetched lazily from the Hibernate session, or as an expression. The result is
 * converted to the declared data type and stored in valueMap. While resolving, it collects the
 * input variables the caller has to supply in inputList, and output variables in outputList and
 * outputMap. variableManager and any initial inputs must be set, and initialize called, before
 * resolution. compile and compileMixed instead gather the variables a script depends on.
 */
package com.solnero.rule;

import com.solnero.el.ELException;
import com.solnero.el.ExpressionEvaluatorImpl;
import com.solnero.el.FunctionMapper;
import com.solnero.el.VariableResolver;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.jdbc.rowset.CachedRowSet;

public class ProjectBase implements VariableResolver, FunctionMapper {
    private static Log log = LogFactory.getLog(ProjectBase.class.getName());

    protected VariableManager variableManager; //this needs to set before calculation
    /**
     * Variables registered through addLocalVariable; consulted only when variableManager has no
     * variable of that name.
     */
    protected Map localVariables;
    protected Map inputMap; //this needs to set before calculation, contains the initial values of input variables.
    /**
     * Marks input variables already reported, so each is added to inputList only once per
     * initialize.
     */
    protected Map inputMap2; //internal
    protected List inputList;
    protected Map outputMap;
    protected List outputList;
    /**
     * Turned false when an input variable is read that the caller did not put in inputMap. SQL
     * variables then take their default instead of running a query.
     */
    protected boolean canCalculated;

    public VariableManager getVariableManager() {
        return variableManager;
    }

    public void setVariableManager(VariableManager newVariableManager) {
        variableManager = newVariableManager;
    }

    public Map getInputs() {
        return inputMap;
    }

    public void setInputs(Map newInputs) {
        inputMap = newInputs;
    }

    public Map getOutputs() {
        return outputMap;
    }

    protected void setOutputs(Map newOutputs) {
        outputMap = newOutputs;
    }

    public List getInputList() {
        return inputList;
    }

    public List getOutputList() {
        return outputList;
    }

    /**
     * Latest value per variable name: caller inputs, values from setVariable, defaults, and
     * computed results. SQL and formula variables are recomputed on each resolution and overwrite
     * their entry here.
     */
    protected Map valueMap = null;

    public Map getValueMap() {
        return valueMap;
    }

    /**
     * Filled on first use by getSqlValue or getSqlResultSet from the current Hibernate session,
     * then reused until closeConnection clears it.
     */
    protected Connection connection = null;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection newConnection) {
        this.connection = newConnection;
    }

    public boolean canCalculated() {
        return canCalculated;
    }

    protected ExpressionEvaluatorImpl evaluator = null;
    protected Set variableNames = new HashSet();
    public ProjectBase() {
    }

    /**
     * Must run before resolveVariable or setVariable, since it creates the maps they use. Each
     * call replaces all collected state; only inputMap is kept, and it is created empty when the
     * caller set none.
     */
    public void initialize() {
    	log.debug("工程初始化开始");
        valueMap = new HashMap();
        localVariables = new HashMap();
        evaluator = new ExpressionEvaluatorImpl();
        ruleDao = new RuleDAO();
        
        inputList = new ArrayList();
        outputList = new ArrayList();
        if (inputMap == null) {
            inputMap = new HashMap();
        }
        inputMap2 = new HashMap();
        outputMap = new HashMap();
        canCalculated = true;
        Iterator it = inputMap.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Object value = inputMap.get(name);
            // input values go to valueMap, from where the first use of an input variable reads them
            valueMap.put(name, value);
        }
    	log.debug("工程初始化结束");
    }

    /**
     * The value is stored under the name even if no variable has that name. An output variable is
     * added to outputList only the first time; outputMap is checked before it is written.
     */
    public void setVariable(String name, Object value) throws ELException {
        Variable variable = variableManager.findByName(name);
        log.debug("设置变量["+name + "]=[" + value + "]" );
        if (variable == null)
        	variable = (Variable) localVariables.get(name);
        if (variable != null && (variable.getType() & Variable.DATA_OUTPUT) == Variable.DATA_OUTPUT)
        {
        	log.debug("  发现变量["+name + "]为输出参数");
            if (!outputMap.containsKey(name)) {
            	log.debug("  返回调用者变量["+name + "]为输出参数");
                outputList.add(variable);
            }
        	log.debug("  设置outputMap("+name + "," + value + ")");
            outputMap.put(name, value);
        }
        valueMap.put(name, value);
    }

    protected RuleDAO ruleDao = null;
    /**
     * Lookup order: the names "_" and "规则" return this object, so scripts can reach its methods.
     * Then come manager variables, then local variables. A name matching no variable returns its
     * value from valueMap, or else the name itself: for example, an unknown abc with no stored
     * value resolves to the string "abc".
     */
    public Object resolveVariable(String name) throws ELException {
    	if ("_".equals(name) || "规则".equals(name))
    		return this;
        Variable variable = variableManager.findByName(name);
        if (variable == null)
        	variable = (Variable) localVariables.get(name);
        Object ret = null;
        log.debug("正在解析变量["+name + "]");
        if (variable == null) {
            if (!valueMap.containsKey(name)) {
                return name; //this is a constant
            }
            else
                return valueMap.get(name);
        }
        // Seeds the converted default, so an input the caller did not supply still reads as a
        // typed value.
        if (!valueMap.containsKey(name))
            valueMap.put(name, Variable.returnValue(variable.getDefault(), variable.getDataType()));
        log.debug("  解析变量["+name + "]");
        if ((variable.getType() & Variable.DATA_INPUT) == Variable.DATA_INPUT) { //is input variable
        	log.debug("  发现变量["+name + "]为输入变量");
            // The first time an input variable is met, it is reported and its current value
            // returned without evaluating its formula. Later resolutions fall through to the
            // evaluation below.
            if (!inputMap2.containsKey(name)) { //cannot calculate from this script
            	log.debug("  记录变量["+name + "]为输入变量，返回调用者");
                inputList.add(variable);
                inputMap2.put(name, Variable.returnValue(variable.getDefault(), variable.getDataType()));
                if (!inputMap.containsKey(name)) {
                    canCalculated = false;
                }
                return valueMap.get(name); //return itself
            }
        }
        try
        {
            // The bits under mask 0xff00 select how the formula is evaluated. Any other kind
            // simply returns the value already held in valueMap.
            switch (variable.getType() & 0xff00) {
	        	case Variable.TYPE_SQL :  //the formula is script
	                List params = new ArrayList(); // the values of ${...} are bound as parameters
	                // evaluateSql fills params, and getSqlValue and getSqlResultSet then bind them
	                // in order to the statement's ? markers.
	                String s = evaluator.evaluateSql(variable.getFormula(), params, this, this); // maybe a sql statement, compile and calculate it
	                // If any required input is missing, the query is skipped and the default is
	                // used instead.
	                if (canCalculated) {
	                	if(variable.getDataType()==Variable.RESULTSET)
	                		ret = getSqlResultSet(s, params);
	                	else
	                	{
	                		// For scalar types, a failed query or conversion yields the converted
	                		// default instead of an error. For RESULTSET, a query failure goes to
	                		// the outer catch and is rethrown.
	                		try
		                	{
		                        ret = getSqlValue(s, params);
			                	ret = Variable.returnValue(ret, variable.getDataType());
		                	}
		                	catch(Exception e)
		                	{
		                		ret = Variable.returnValue(variable.getDefault(), variable.getDataType());
		                	}
	                	}
	                }
	                else
	                {
	                	ret = Variable.returnValue(variable.getDefault(), variable.getDataType());
	                }
		            valueMap.put(variable.getName(), ret);
			    	log.debug("  从SQL中得到[" + ret +"]");
		            break;
	        	case Variable.TYPE_FORMULA : //the formula is an expression
	        	{
	        		//将结果转换成正确的变量类型。
	        		ret = evaluate(variable.getFormula() + ";");
	        		ret = Variable.returnValue(ret, variable.getDataType());
	        		valueMap.put(variable.getName(), ret);
	        		log.debug("  从公式中得到["+ ret +"]");
	        	}
	        	break;
	        	default :
	        		ret = valueMap.get(name);
		            log.debug("  从valueMap中得到["+ ret +"]");
	        }
        } catch (ELException e) {
            e.fillInStackTrace();
            throw new ELException("解析变量[" + name + "]{" + variable.getFormula() + "}出错");
        }
        // Output variables are recorded with the value just computed. outputList gets each
        // variable only once, as in setVariable.
        if ((variable.getType() & Variable.DATA_OUTPUT) == Variable.DATA_OUTPUT)
        {
        	log.debug("  发现变量["+name + "]为输出参数");
            if (!outputMap.containsKey(name)) {
            	log.debug("  返回调用者变量["+name + "]为输出参数");
                outputList.add(variable);
            }
        	log.debug("  设置outputMap("+name + "," + ret + ")");
            outputMap.put(name, ret);
        }
    	log.debug("  解析变量["+name + "]=[" + ret + "]");
        return ret;
    }
    /**
     * Registers a variable that resolveVariable and setVariable use when variableManager has no
     * variable of that name. It needs the map from initialize.
     */
    protected void addLocalVariable(Variable var)
    {
    	localVariables.put(var.getName(), var);
    }

    /**
     * Discards any uncommitted work on the connection and closes the Hibernate session, ignoring
     * failures from both. Clearing the field makes the next query fetch a new connection.
     */
    public void closeConnection() {
        try {
            if (connection != null)
                connection.rollback();
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        try {
			HibernateBase.closeSession();
		} catch (HibernateException e1) {
		}
        connection = null;
    }

    public Object getSqlResultSet(String sql) throws ELException {
        return getSqlResultSet(sql, new ArrayList());
    }

    //返回表，params依次绑定到sql中的?
    public Object getSqlResultSet(String sql, List params) throws ELException {
        // Reconnects the session if it is disconnected, then keeps its connection for later
        // queries.
        if (connection == null) {
            try {
                Session session = HibernateBase.currentSession();
                if (!session.isConnected())
                    session.reconnect();
                connection = session.connection();
            } catch (HibernateException e) {
                throw new ELException("无法取得数据库连接!");
            }

        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            rs = ps.executeQuery();
            // The rows are copied into a CachedRowSet, so the result stays usable after the
            // finally block closes the statement and result set.
            CachedRowSet rowset = new CachedRowSet();
            rowset.populate(rs);
            return rowset;
        } catch (SQLException e) {
            e.fillInStackTrace();
            throw new ELException("查询SQL语句[" + sql + "]失败");
        } finally {
            this.close(ps, rs);
        }
    }
    public Object getSqlValue(String sql) throws ELException {
        return getSqlValue(sql, new ArrayList());
    }

    //返回值，params依次绑定到sql中的?
    public Object getSqlValue(String sql, List params) throws ELException {
        if (connection == null) {
            try {
                Session session = HibernateBase.currentSession();
                if (!session.isConnected())
                    session.reconnect();
                connection = session.connection();
            } catch (HibernateException e) {
                throw new ELException("无法取得数据库连接!");
            }

        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        try {
            ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            rs = ps.executeQuery();
            rsmd = rs.getMetaData();
            int n = rsmd.getColumnCount();
            if(n == 1)
            {
                rs.next();
                return rs.getObject(1);
            }
            else
            {
                // columns of the first row, stored from index 1
                Object[] ret = new Object[n+1];
                if(rs.next())
					for (int i = 1; i <= n; i++) {
					    ret[i] = rs.getObject(i);
					}
                else
                	for (int i = 1; i <= n; i++) {
					    ret[i] = null;
					}
                return ret;
            }
        } catch (SQLException e) {
            e.fillInStackTrace();
            throw new ELException("查询SQL语句[" + sql + "]失败");
        } finally {
        	rsmd = null;
            this.close(ps, rs);
        }
    }

    /**
     * Closes the statement, then the result set, and ignores errors from either so the second
     * close is still tried.
     */
    protected void close(Statement stmt, ResultSet rs) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {}
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {}
        stmt = null;
        rs = null;
    }

    /**
     * Parses and evaluates the script with this object resolving variables and mapping functions.
     * evaluateMixed does the same through the evaluator's mixed mode.
     */
    public Object evaluate(String script) throws ELException {
        return evaluator.evaluate(script, Object.class, this, this);
    }

    public Object evaluateMixed(String script) throws ELException {
        return evaluator.evaluateMixed(script, Object.class, this, this);
    }

    /**
     * No function is mapped: null is returned for every prefix and name.
     */
    public Method resolveFunction(String prefix, String name) {
        return null;
    }
    protected void _compile_(String script) throws ELException {
        evaluator.parseExpressionString(script);
    }
    protected void _compileMixed_(String script) throws ELException {
        evaluator.parseExpressionStringMixed(script);
    }

    /**
     * Filled by _getAllVariables_ and never cleared, so they gather entries over every compile on
     * this object.
     */
    protected Map varAll =new HashMap();
    protected Map varInputs =new HashMap();
    protected Map varOutputs =new HashMap();
    /**
     * Walks the names the evaluator found in its latest parse and skips names variableManager does
     * not know. Output variables are listed as outputs even if also flagged as input. Any other
     * SQL or formula variable has its formula parsed and walked in turn, so the maps also hold
     * what it depends on.
     */
    protected void _getAllVariables_() throws ELException {
        Set vars = evaluator.getVariableNames();
        Iterator it = vars.iterator();
        while(it.hasNext()) {
            String name = (String) it.next();
            Variable variable = variableManager.findByName(name);
            if(variable == null)
            	continue;
            varAll.put(name,variable);
            if((variable.getType() & Variable.DATA_OUTPUT) == Variable.DATA_OUTPUT)
                varOutputs.put(name,variable);
            else if((variable.getType() & Variable.DATA_INPUT) == Variable.DATA_INPUT)
                varInputs.put(name,variable);
            else
	            switch (variable.getType() & 0xff00) {
	        	case Variable.TYPE_SQL :  //the formula is script
	                _compileMixed_(variable.getFormula());
	                _getAllVariables_();
	                break;
	            case Variable.TYPE_FORMULA:
	            	_compile_(variable.getFormula());
	            	_getAllVariables_();
	                break;
	            }
        }
    }
    /**
     * Parses the script, then records the variables it reaches; variableManager must be set first.
     */
    protected void compile(String script) throws ELException {
        _compile_(script);
        _getAllVariables_();
    }

    protected void compileMixed(String script) throws ELException {
    	_compileMixed_(script);
        _getAllVariables_();
    }

    public Map getAllVariables() throws ELException {
        return varAll;
    }

    public Map getInputVariables() throws ELException {
        return varInputs;
    }

    public Map getOutputVariables() throws ELException {
        return varOutputs;
    }
}
