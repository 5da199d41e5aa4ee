package com.solnero.rule;

import java.sql.Date;

/**
 * 变量对象的属性值对象。
 * 
 */
public class FormulaPO {

	
	// formula 属性
	private String name;
	// formula 属性
	private String id;
	// formula 属性
	private String author;
	// formula 属性
	private String description;
	// formula 属性
	private String formula;
	// formula 属性
	private int type;
	// formula 属性
	private String defaultValue;
	// formula 属性
	private int index;
	// formula 属性
	private Date date;
	// formula 属性
	private int version;
	// formula 属性
	private int frequence;
	// formula 属性
	private String memo;
	// formula 属性
	private String flag;
	// formula 属性
	private String example;
    // formula 属性
	private String reader;
    // formula 属性
	private String writer;

	/**
	 * Plain property accessor used by Hibernate mapping; all accessors are final.
	 */
	public final String getId() {
		return id;
	}
	
	/**
	 * 根据需要修改变量对象的 id。
	 * 
	 * 
	 * @param newId		要修改的变量 id。
	 */
	public final void setId(String newId) {
		this.id = newId;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * 根据需要修改变量对象的 name。
	 * 
	 * 
	 * @param newName		要修改的变量 name。
	 */
	public final void setName(String newName) {
		this.name = newName;
	}
	
	public final String getAuthor() {
		return author;
	}
	
	/**
	 * 根据需要修改变量对象的 author。
	 * 
	 * 
	 * @param newAuthor		要修改的变量 author。
	 */
	public final void setAuthor(String newAuthor) {
		this.author = newAuthor;
	}
	
	public final String getDescription() {
		return description;
	}
	
	/**
	 * 根据需要修改变量对象的 description。
	 * 
	 * 
	 * @param newDescription		要修改的变量 description。
	 */
	public final void setDescription(String newDescription) {
		this.description = newDescription;
	}
	
	public final String getFormula() {
		return formula;
	}
	
	/**
	 * 根据需要修改变量对象的 formula。
	 * 
	 * 
	 * @param newFormula		要修改的变量 formula。
	 */
	public final void setFormula(String newFormula) {
		this.formula = newFormula;
	}
	
	/**
	 * Holds data type in the high 16 bits and type plus in/out flags in the low bits, as packed by
	 * FormulaDAO.
	 */
	public final int getType() {
		return type;
	}
	
	/**
	 * 根据需要修改变量对象的 type。
	 * 
	 * 
	 * @param newType		要修改的变量 type。
	 */
	public final void setType(int newType) {
		this.type = newType;
	}
	
	public final String getDefault() {
		return defaultValue;
	}
	
	/**
	 * 根据需要修改变量对象的 default。
	 * 
	 * 
	 * @param newDefault		要修改的变量 default。
	 */
	public final void setDefault(String newDefault) {
		// Default values are stored trimmed; null stays null.
		if (newDefault != null)
			this.defaultValue = newDefault.trim();
		else
			this.defaultValue = newDefault;
	}
	
	/**
	 * Sort key used by FormulaDAO._findAll, ahead of date.
	 */
	public final int getIndex() {
		return index;
	}
	
	/**
	 * 根据需要修改变量对象的 index。
	 * 
	 * 
	 * @param newIndex		要修改的变量 index。
	 */
	public final void setIndex(int newIndex) {
		this.index = newIndex;
	}
	
	public final Date getDate() {
		return date;
	}
	
	/**
	 * 根据需要修改变量对象的 date。
	 * 
	 * 
	 * @param newDate		要修改的变量 date。
	 */
	public final void setDate(Date newDate) {
		this.date = newDate;
	}
	
	public final int getVersion() {
		return version;
	}
	
	/**
	 * 根据需要修改变量对象的 version。
	 * 
	 * 
	 * @param newVersion		要修改的变量 version。
	 */
	public final void setVersion(int newVersion) {
		this.version = newVersion;
	}
	
	public final int getFrequence() {
		return frequence;
	}
	
	/**
	 * 根据需要修改变量对象的 frequence。
	 * 
	 * 
	 * @param newFrequence		要修改的变量 frequence。
	 */
	public final void setFrequence(int newFrequence) {
		this.frequence = newFrequence;
	}
	
	public final String getMemo() {
		return memo;
	}
	
	/**
	 * 根据需要修改变量对象的 memo。
	 * 
	 * 
	 * @param newMemo		要修改的变量 memo。
	 */
	public final void setMemo(String newMemo) {
		this.memo = newMemo;
	}
	
	public final String getFlag() {
		return flag;
	}
	
	/**
	 * 根据需要修改变量对象的 flag。
	 * 
	 * 
	 * @param newFlag		要修改的变量 flag。
	 */
	public final void setFlag(String newFlag) {
		this.flag = newFlag;
	}
	
	public final String getExample() {
		return example;
	}
	
	/**
	 * 根据需要修改变量对象的 example。
	 * 
	 * 
	 * @param newExample		要修改的变量 example。
	 */
	public final void setExample(String newExample) {
		this.example = newExample;
	}

	public final String getReader() {
		return reader;
	}
	
	/**
	 * 根据需要修改变量对象的 reader。
	 * 
	 * 
	 * @param newReader		要修改的变量 reader。
	 */
	public final void setReader(String newReader) {
		this.reader = newReader;
	}

	public final String getWriter() {
		return writer;
	}
	
	/**
	 * 根据需要修改变量对象的 writer。
	 * 
	 * 
	 * @param newWriter		要修改的变量 writer。
	 */
	public final void setWriter(String newWriter) {
		this.writer = newWriter;
	}
	
}
