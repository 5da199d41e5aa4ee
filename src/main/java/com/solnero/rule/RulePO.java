/*
 * Holds one stored rule record: identifiers, rule text as both a String and a Clob, authorship and
 * access fields, and a link to its LibraryPO. Most accessors only read or write a field. getRule
 * trims its result, and getIndex computes the position from the library instead of using the
 * stored index. Equality and hash use only the id.
 */
package com.solnero.rule;

import java.sql.Clob;
import java.sql.Date;

public class RulePO {
	private String id;
	private String name;
	private String rule;
	private String catalog;
	private String memo;
	private String author;
	private LibraryPO library;
	/**
	 * Written by setIndex but never read by getIndex.
	 */
	private int index;
	private Date date;
	private int version;
	private int frequence;	
	private String flag;
	private String reader;
	private String writer;
	private String description;
	private Clob crule;

	public final String getId() {
		return id;
	}

	public final void setId(String newId) {
		id = newId;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String newName) {
		name = newName;
	}

	public final Clob getCrule() {
		return crule;
	}

	public final void setCrule(Clob newCrule) {
		crule = newCrule;
	}

	/**
	 * Whitespace is trimmed on read only; the stored value keeps it, and null stays null.
	 */
	public final String getRule() {
		if(rule==null)return null;
		return rule.trim();
	}

	public final void setRule(String newRule) {
		rule = newRule;
	}

	public final String getCatalog() {
		return catalog;
	}

	public final void setCatalog(String newCatalog) {
		catalog = newCatalog;
	}

	public final String getMemo() {
		return memo;
	}

	public final void setMemo(String newMemo) {
		memo = newMemo;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String newAuthor) {
		author = newAuthor;
	}

	public final LibraryPO getLibrary() {
		return library;
	}

	public final void setLibrary(LibraryPO newLibrary) {
		library = newLibrary;
	}

	/**
	 * Computed on each call through indexOf on the library's rules, or 0 when the rule has no
	 * library.
	 */
	public final int getIndex() {
		if (getLibrary() == null)
			return 0;
		return getLibrary().getRules().indexOf(this);
	}

	public final void setIndex(int newIndex) {
		index = newIndex;
	}

	public final java.sql.Date getDate() {
		return date;
	}

	public final void setDate(java.sql.Date newDate) {
		date = newDate;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int newVersion) {
		version = newVersion;
	}

	public final int getFrequence() {
		return frequence;
	}

	public final void setFrequence(int newFrequence) {
		frequence = newFrequence;
	}

	public final String getFlag() {
		return flag;
	}

	public final void setFlag(String newFlag) {
		flag = newFlag;
	}

	public final String getReader() {
		return reader;
	}

	public final void setReader(String newReader) {
		reader = newReader;
	}

	public final String getWriter() {
		return writer;
	}

	public final void setWriter(String newWriter) {
		writer = newWriter;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String newDescription) {
		description = newDescription;
	}
	/**
	 * Rules are equal when their ids are equal, whatever the other fields; hashCode matches this,
	 * using 0 for a null id.
	 */
	public boolean equals(Object object){
		if(object == null)return false;
		RulePO other = (RulePO)object;
		return getId().equals(other.getId());
	}
	public int hashCode(){
		return getId() == null ? 0 : getId().hashCode();
	}
}
