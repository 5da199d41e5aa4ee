/*
 * Holds one project's stored fields behind final getters and setters. Only the library set has any
 * logic: it is created on first read. Hashing uses the id alone.
 */
package com.solnero.rule;

import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Persistent project record. Equality and hashCode rest solely on id.
 */
public class ProjectPO {
    private String id;
    private String name;
    private String author;
    /**
     * Raw set whose element type is not fixed here. It stays null until getLibraries or
     * setLibraries assigns it.
     */
    private Set libraries;
    private Date date;
    private String memo;
    private String flag;
    private String description;
    private int index;

    public final String getId() {
        return id;
    }

    public final void setId(String value) {
        id = value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
        name = value;
    }

    public final String getAuthor() {
        return author;
    }

    public final void setAuthor(String value) {
        author = value;
    }

    public final Set getLibraries() {
        // Creates and keeps an empty HashSet on first read, so callers can add to the returned set
        // directly. After setLibraries(null), the next call installs a fresh empty set again.
        if (libraries == null) {
            libraries = new HashSet();
        }
        return libraries;
    }

    public final void setLibraries(Set value) {
        libraries = value;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date value) {
        date = value;
    }

    public final String getMemo() {
        return memo;
    }

    public final void setMemo(String value) {
        memo = value;
    }

    public final String getFlag() {
        return flag;
    }

    public final void setFlag(String value) {
        flag = value;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String value) {
        description = value;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int value) {
        index = value;
    }

    public boolean equals(Object obj) {
        ProjectPO l = (ProjectPO) obj;
        return this.getId().equals(l.getId());
    }

    public int hashCode() {
        // A null id hashes to 0, so all records without ids share one bucket. Equal ids always
        // give equal hashes, which matches equals.
        return getId() == null ? 0 : getId().hashCode();
    }

}
