package com.solnero.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 规则库对象的属性值对象。
 * 
 */
public class LibraryPO implements Comparable {

	// library 属性
	private String name;
	// library 属性
	private String description;
	// library 属性
	private String id;
	// library 属性
	private List rules;
	// library 属性
	private Set projects;
	// library 属性
	private int index;
	// library 属性
	private String memo;
	// library 属性
	private String flag;

	public final String getId() {
		return id;
	}

	/**
	 * 根据需要修改规则库对象的 id。
	 * 
	 * 
	 * @param newId
	 *            要修改的规则库 id。
	 */
	public final void setId(String newId) {
		this.id = newId;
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

	public final String getDescription() {
		return description;
	}

	/**
	 * 根据需要修改规则库对象的 description。
	 * 
	 * 
	 * @param newDescription
	 *            要修改的规则库 description。
	 */
	public final void setDescription(String newDescription) {
		this.description = newDescription;
	}

	/**
	 * Never returns null; an empty list is created and kept on first access.
	 */
	public final List getRules() {
		if (rules == null) {
			rules = new ArrayList();
		}
		return rules;
	}

	/**
	 * 根据需要修改规则库对象的 rules。
	 * 
	 * 
	 * @param newRules
	 *            要修改的规则库 rules。
	 */
	public final void setRules(List newRules) {
		this.rules = newRules;
	}

	/**
	 * Never returns null; an empty set is created and kept on first access.
	 */
	public final Set getProjects() {
		if (projects == null) {
			projects = new HashSet();
		}
		return projects;
	}

	/**
	 * 根据需要修改规则库对象的 projects。
	 * 
	 * 
	 * @param newProjects
	 *            要修改的规则库 projects。
	 */
	public final void setProjects(Set newProjects) {
		this.projects = newProjects;
	}

	public final int getIndex() {
		return index;
	}

	/**
	 * 根据需要修改规则库对象的 index。
	 * 
	 * 
	 * @param newIndex
	 *            要修改的规则库 index。
	 */
	public final void setIndex(int newIndex) {
		this.index = newIndex;
	}

	public final String getMemo() {
		return memo;
	}

	/**
	 * 根据需要修改规则库对象的 memo。
	 * 
	 * 
	 * @param newMemo
	 *            要修改的规则库 memo。
	 */
	public final void setMemo(String newMemo) {
		this.memo = newMemo;
	}

	public final String getFlag() {
		return flag;
	}

	/**
	 * 根据需要修改规则库对象的 flag。
	 * 
	 * 
	 * @param newFlag
	 *            要修改的规则库 flag。
	 */
	public final void setFlag(String newFlag) {
		this.flag = newFlag;
	}

	public final int compareTo(Object object) {
		LibraryPO other = (LibraryPO) object;
		// Orders by index ascending; the subtraction can overflow for indexes far apart.
		return getIndex() - other.getIndex();
	}
    
    /*
     * 两个规则库对象的 id 相同时即认为相等。
     */
    public boolean equals(Object object) {
        if (object == null) 
            return false;
        // Throws ClassCastException for other types, and NullPointerException when this id is
        // null.
        LibraryPO other = (LibraryPO) object;
        return getId().equals(other.getId());
    }

    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

}
