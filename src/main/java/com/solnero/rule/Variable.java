/*
 * Describes a rule variable: name, id, formula, example, author and other bookkeeping, plus a
 * current value and a default. The type field packs the kind in its high byte and the data
 * direction in its low byte. dataType holds a separate code that picks a conversion in
 * returnValue. The static returnValue methods turn a raw value or a primitive into a boxed object.
 * Variables sort by index through compareTo and are equal when id and name both match.
 */
package com.solnero.rule;

import java.util.Date;

public abstract class Variable implements Comparable {
	private int dataType;
	private String formula;
	private String author;
	private int index;
	private String id;
	private int version;
	private String memo;
	private String flag;
	private String example;
	private Date date;
	protected Object defaultValue;
	protected String name;
	protected int type;
	protected String description;
	protected Object value;
	/**
	 * Kind codes are multiples of 0x100, so a kind and a direction combine with OR: TYPE_SQL |
	 * DATA_OUTPUT gives 0x0102.
	 */
	public static final int TYPE_SIMPLE = 0x0000;
	public static final int TYPE_SQL = 0x0100;
	public static final int TYPE_FORMULA = 0x0200;
	/**
	 * Data type codes held in dataType; returnValue switches on them to choose a conversion.
	 */
	public static final int STRING = 0;
	public static final int INTEGER = 1;
	public static final int DOUBLE = 2;
	public static final int FLOAT = 3;
	public static final int BOOLEAN = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int RESULTSET = 7;
	/**
	 * Low-byte direction codes: DATA_INPUT_AND_OUTPUT (0x03) equals DATA_INPUT | DATA_OUTPUT, and
	 * DEFAULT (0x00) sets neither.
	 */
	public static final int DATA_INPUT = 0x01;
	public static final int DATA_OUTPUT = 0x02;
	public static final int DATA_INPUT_AND_OUTPUT = 0x03;
	public static final int DEFAULT = 0x00;

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	public int getType() {
		return type;
	}

	public void setType(int newType) {
		type = newType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object newValue) {
		value = newValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public Object getDefault() {
		return defaultValue;
	}

	public void setDefault(Object newDefault) {
		defaultValue = newDefault;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int newDataType) {
		dataType = newDataType;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String newFormula) {
		formula = newFormula;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String newAuthor) {
		author = newAuthor;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int newIndex) {
		index = newIndex;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		id = newId;
	}

	/**
	 * Orders by index difference: indexes 3 and 5 give -2, so the first sorts earlier. A
	 * non-Variable argument throws ClassCastException.
	 */
	public int compareTo(Object object) {
		Variable other = (Variable) object;
		return getIndex() - other.getIndex();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int newVersion) {
		version = newVersion;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String newMemo) {
		memo = newMemo;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String newFlag) {
		flag = newFlag;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String newExample) {
		example = newExample;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date newDate) {
		date = newDate;
	}

	/**
	 * Converts through the value's string form, and null stays null. For numeric and boolean types
	 * the text is trimmed and a blank string gives 0 or false. Text that does not parse, such as
	 * 3.5 for INTEGER, throws NumberFormatException, while " 42 " with INTEGER gives 42.
	 */
	protected static Object returnValue(Object initialValue, int type) {
		if (initialValue == null)
			return null;
		String svalue = initialValue.toString();
		switch (type) {
			case STRING : {
				return initialValue.toString();
			}
			case INTEGER : {
				svalue = svalue.trim();
				if (svalue.length() == 0)
					return new Integer(0);
				return Integer.valueOf(svalue);
			}
			case DOUBLE : {
				svalue = svalue.trim();
				if (svalue.length() == 0)
					return new Double(0);
				return Double.valueOf(svalue);
			}
			case FLOAT : {
				svalue = svalue.trim();
				if (svalue.length() == 0)
					return new Float(0);
				return Float.valueOf(svalue);
			}
			// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
			// false.
			case BOOLEAN : {
				svalue = svalue.trim();
				if (svalue.length() == 0)
					return new Boolean(false);
				return Boolean.valueOf(svalue);
			}
			// Blank input gives the current date and time; other text goes to the Date(String)
			// constructor, which throws IllegalArgumentException when it cannot parse it.
			case DATE :
			case TIME : {
				svalue = svalue.trim();
				if (svalue.length() == 0)
					return new Date();
				return new Date(initialValue.toString());
			}
			// RESULTSET yields an empty string whatever the input, and unknown codes fall back to
			// the string form.
			case RESULTSET :
				return "";
			default :
				return initialValue.toString();
		}
	}

	/**
	 * Overloads that box a primitive into its wrapper object.
	 */
	protected static Object returnValue(int initialValue) {
		return new Integer(initialValue);
	}

	protected static Object returnValue(long initialValue) {
		return new Long(initialValue);
	}

	protected static Object returnValue(double initialValue) {
		return new Double(initialValue);
	}

	protected static Object returnValue(float initialValue) {
		return new Float(initialValue);
	}

	protected static Object returnValue(char initialValue) {
		return new Character(initialValue);
	}

	protected static Object returnValue(boolean initialValue) {
		return new Boolean(initialValue);
	}

	/**
	 * Equal only when both id and name match; an argument that is not a Variable throws
	 * ClassCastException.
	 */
	public boolean equals(Object variable) {
		Variable other = (Variable) variable;
		if (getId().equals(other.getId()) && getName().equals(other.getName()))
			return true;
		else
			return false;
	}
}
