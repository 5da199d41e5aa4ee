package com.solnero.rule;

/**
 * Plain holder built by LibraryDAO.createLibrary; rules holds Rule objects.
 */
public class Library {

	// library 属性
	private Object[] rules;
	// library 属性
	private String	name;

	public final Object[] getRules() {
		return rules;
	}

	/**
	 * 根据需要修改规则库对象的 rules。
	 * 
	 * 
	 * @param newRules
	 *            要修改的规则库 rules。
	 */
	public final void setRules(Object[] newRules) {
		this.rules = newRules;
	}

	public final String getName() {
		return name;
	}

	/**
	 * 根据需要修改规则库对象的 name。
	 * 
	 * 
	 * @param newName
	 *            要修改的规则库 name。
	 */
	public final void setName(String newName) {
		this.name = newName;
	}

}
