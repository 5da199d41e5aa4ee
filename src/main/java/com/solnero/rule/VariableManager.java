/*
 * Keeps an in-memory registry of rule variables built from stored formula records and indexed
 * three ways: by id, by name, and as a list sorted by the variables' own ordering. A static
 * initializer loads every record through the DAO into a shared instance when the class loads. Each
 * record is converted into a typed variable, and its default value is parsed by data type. refresh
 * builds a whole new registry the same way and then swaps the shared reference, so that reference
 * never points at a partly filled registry.
 */
package com.solnero.rule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;

public class VariableManager {
	/**
	 * The two maps keep only the last variable added for a given name or id, while varList keeps
	 * every one.
	 */
	Map nameMap = new HashMap();
	Map idMap = new HashMap();
	List varList = new ArrayList();
	
	public Variable findByName(String name){
		return (Variable)nameMap.get(name);
	}
	
	public Variable findById(String id){
		return (Variable)idMap.get(id);
	}
	
	public Variable findByIndex(int index){
		return (Variable)varList.get(index);
	}
	
	public List getVariables(){
		// Returns the live list itself, so any change a caller makes alters the registry.
		return varList;
	}

	// Binary search for the insertion point so varList stays ordered by compareTo
	public void addVariable(Variable variable){
		int len = varList.size();
		int i,j,k;
		Variable current;
		int ret;
		i = 0;
		j = len;
		k = j/2;
		variable.getIndex();
		while(i!=j){
			current = (Variable)varList.get(k);
			ret = current.compareTo(variable);
			// An equal element ends the search, and the new variable goes just after the match
			// found. With the ordered list 1,3,5 and a new 4, the window narrows from [0,3) to
			// [2,3) to empty, and 4 is inserted at index 2.
			if(ret==0){
				k++;
				break;
			}else if(ret>0){
				j = k;
			}else{
				i = k+1;
			}
			k = i+(j-i)/2;
		}
		varList.add(k, variable);
		idMap.put(variable.getId(), variable);
		nameMap.put(variable.getName(), variable);
	}
	
	public Variable removeVariable(Variable variable){
		Variable realone = findById(variable.getId());
		idMap.remove(realone.getId());
		nameMap.remove(realone.getName());
		// List removal matches through equals, so it removes the first element equal to the
		// registered variable.
		varList.remove(realone);
		return realone;
	}

	/**
	 * Same as the overload above, but keyed by the formula record's id.
	 */
	public Variable removeVariable(FormulaPO formula){
		Variable realone = findById(formula.getId());
		idMap.remove(realone.getId());
		nameMap.remove(realone.getName());
		varList.remove(realone);
		return realone;
	}
	
	public void addFormula(FormulaPO formula){
		Variable variable = toVariable(formula);
		addVariable(variable);
	}
	
	static public Object getDefault(Object value,Object defaultValue){
		return value==null?defaultValue:value;
	}
	static public Variable toVariable(FormulaPO formula){
		// The stored type packs two fields: the low 16 bits are the variable kind and the high 16
		// bits the data type, so 0x00030102 gives kind 0x0102 and data type 3.
		int type = formula.getType() & 0xFFFF;
		int datatype = formula.getType() >>> 16;
		Variable variable = createVariable(type);
		// Missing strings become empty and a missing date becomes the current time, so these
		// fields of the variable are never null.
		variable.setId((String)getDefault(formula.getId(),""));
		variable.setName((String)getDefault(formula.getName(),""));
		variable.setIndex(formula.getIndex()); 
		variable.setDataType(datatype);
		variable.setDefault(getDefault(formula));
		variable.setAuthor((String)getDefault(formula.getAuthor(),""));
		variable.setDescription((String)getDefault(formula.getDescription(),""));
		variable.setFormula((String)getDefault(formula.getFormula(),""));
		variable.setVersion(formula.getVersion());
		variable.setExample((String)getDefault(formula.getExample(),""));
		variable.setDate((Date)getDefault(formula.getDate(),new Date(System.currentTimeMillis())));
		variable.setMemo((String)getDefault(formula.getMemo(),""));
		variable.setFlag((String)getDefault(formula.getFlag(),""));
		return variable;
	}
	
	static public Object getDefault(FormulaPO formula){
		int datatype = formula.getType() >>> 16;
		// A null default is treated as empty text before conversion.
		String val =  (String)getDefault(formula.getDefault(),"");
		Object ret = null;
		try{
			switch(datatype){
			case Variable.INTEGER:
				ret = Integer.valueOf(val);
				break;
			case Variable.DOUBLE:
				ret = Double.valueOf(val);
				break;
			case Variable.FLOAT:
				ret = Float.valueOf(val);
				break;
			case Variable.BOOLEAN:
				ret = Boolean.valueOf(val);
				break;
			case Variable.DATE:
				ret = java.sql.Date.valueOf(val);
				break;
			case Variable.TIME:
				ret = Timestamp.valueOf(val);
				break;
			default:
				ret = val;
			}
		}catch(Exception e){
			ret = val;
		}
		return ret;
	}
	
	static public Variable createVariable(int type){
		Variable variable = null;
		// Only the upper byte of the kind picks the class, so 0x0102 and 0x01FF map alike; an
		// unknown category becomes a simple variable, and the full kind is stored either way.
		switch(type & 0xFF00){
			case Variable.TYPE_SIMPLE:
				variable = new SimpleVariable();
				break;
			case Variable.TYPE_FORMULA:
				variable = new FormulaVariable();
				break;
			case Variable.TYPE_SQL:
				variable = new SqlVariable();
				break;
			default:
			variable = new SimpleVariable();
		}
		variable.setType(type);
		return variable;
	}
	
	/**
	 * Shared registry, set by the static initializer and replaced by refresh.
	 */
	static public VariableManager SINGLETION = null;
	static  public VariableManager getInstance(){
		return SINGLETION;
	}
	
	static {
		// Runs once at class load. A HibernateException is rethrown unchecked, which makes class
		// initialization fail, and the DAO is closed on every path.
		FormulaDAO dao = new FormulaDAO();
		SINGLETION = new VariableManager();
		try{
			List formulas = dao.findAll();
			Iterator it  = formulas.iterator();
			while(it.hasNext()){
				FormulaPO formula = (FormulaPO)it.next();
				SINGLETION.addFormula(formula);
			}
		}catch(HibernateException e){
			throw new RuntimeException("初始化变量管理器失败!", e);
		}finally{
			dao.close();
		}
		System.err.println("初始化变量管理器成功!");
	}
	
	/**
	 * Loads a fresh manager and replaces SINGLETION only when the load succeeded; on a failure
	 * the old manager stays.
	 */
	static public void refresh(){
		FormulaDAO dao = new FormulaDAO();
		VariableManager manager = new VariableManager();
		try{
			List formulas = dao.findAll();
			Iterator it  = formulas.iterator();
			while(it.hasNext()){
				FormulaPO formula = (FormulaPO)it.next();
				manager.addFormula(formula);
			}
			SINGLETION = manager;
		}catch(HibernateException e){
			throw new RuntimeException("初始化变量管理器失败!", e);
		}finally{
			dao.close();
		}
	}
}
