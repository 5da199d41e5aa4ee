/*
 * Data access for ProjectPO records through Hibernate, plus conversion of a record into a Project.
 * Methods whose names begin with an underscore use the current session and do no transaction
 * handling, so they must run inside a transaction opened by their caller. The public wrappers call
 * beginTransaction (false for reads, true for writes) and then close. Writes commit on success,
 * and roll back and rethrow on HibernateException. createProject copies the plain fields and
 * converts the libraries in sorted order.
 */
package com.solnero.rule;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

public class ProjectDAO extends HibernateBase {

    public ProjectDAO() {
    }

    /**
     * The Project is built from the loaded record before this method's close runs.
     */
    public Project findProjectByName(String name) throws HibernateException {
        try {
            beginTransaction(false);
            ProjectPO result = this.findByName(name);

            Project project = createProject(result);
            return project;
        } finally {
            this.close();
        }
    }
    public Project findProjectById(String id) throws HibernateException {
        try {
            beginTransaction(false);
            ProjectPO result = this.findById(id);
            Project project = createProject(result);
            return project;
        } finally {
            this.close();
        }
    }

    //don't call this with a non-transaction!
    public ProjectPO _findById(String id) throws HibernateException {
        Session session = currentSession();
        // Session.load expects the row to exist and does not return null for a missing id.
        return (ProjectPO) session.load(ProjectPO.class, id);
    }
    public ProjectPO findById(String id) throws HibernateException {
        try {
            beginTransaction(false);
            return _findById(id);
        } finally {
            this.close();
        }
    }

    //don't call this with a non-transaction!
    public ProjectPO _findByName(String name) throws HibernateException {
        Session session = currentSession();
        String queryString = "select project from ProjectPO as project where project.name=:name";
        Query query = session.createQuery(queryString);
        query.setString("name", name);
        Iterator it = query.iterate();
        // No match raises an error naming the project. With several matches, the first one the
        // query returns is used.
        if (!it.hasNext())
            throw new HibernateException("没有找到工程[" + name + "]");
        return (ProjectPO) it.next();
    }
    public ProjectPO findByName(String name) throws HibernateException {
        try {
            beginTransaction(false);
            return this._findByName(name);
        } finally {
            this.close();
        }
    }

    /**
     * Blanks the id before saving, so any id the caller set is discarded. add does the same inside
     * its own transaction.
     */
    public void _add(ProjectPO project) throws HibernateException {
        project.setId("");
        this._save(project);
    }
    public void add(ProjectPO project) throws HibernateException {
        project.setId("");
        this.save(project);
    }

    public void _save(ProjectPO project) throws HibernateException {
        Session session = currentSession();
        session.saveOrUpdate(project);
    }
    /**
     * On HibernateException the transaction is rolled back before the exception is rethrown; close
     * runs in every case.
     */
    public void save(ProjectPO project) throws HibernateException {
        try {
            beginTransaction(true);
            this._save(project);
            commit();
        } catch (HibernateException e) {
            rollback();
            throw e;
        } finally {
            this.close();
        }
    }

    public List findAll() throws HibernateException {
        try {
            beginTransaction(false);
            return this._findAll();
        } finally {
            this.close();
        }
    }

    public List _findAll() throws HibernateException {
        Session session = currentSession();
        // Highest index first; projects with equal index are ordered newest date first.
        String hql = "select project from ProjectPO as project order by project.index desc, project.date desc";
        Query query = session.createQuery(hql);
        return query.list();
    }

    /**
     * An empty id makes save create a new project, and the index is fixed at "0".
     */
    public void add(String name, String author, String desc, String[] libraryIds) throws HibernateException {
        this.save("", name, author, "0", desc, libraryIds);
    }

    public void save(String id, String name, String author, String desc, String[] libraryIds) throws HibernateException {
        this.save(id, name, author, "0", desc, libraryIds);
    }

    /**
     * A null or empty id creates a new ProjectPO; otherwise the existing record is loaded in its
     * own read transaction. The index text goes through HibernateBase.toInt with fallback 0, and
     * the date is set to now.
     */
    public void save(String id, String name, String author, String index, String desc, String[] libraryIds) throws HibernateException {
        ProjectPO project = null;

        if ((id == null) || (id.length() <= 0)) {
            project = new ProjectPO();
        } else {
            project = this.findById(id);
        }
        project.setName(name);
        project.setDescription(desc);
        project.setAuthor(author);
        project.setIndex(HibernateBase.toInt(index,0));
        project.setDate(new Date(System.currentTimeMillis()));
        // A null libraryIds keeps the project's current libraries, while an empty array replaces
        // them with an empty set. Each id is loaded inside one read transaction, which is closed
        // before the project is saved.
        if (libraryIds != null) {
	        try {
				this.beginTransaction(false);
				LibraryDAO libraryDao = new LibraryDAO();
				Set libraries = new HashSet();
				for (int i = 0; i < libraryIds.length; i++) {
					LibraryPO library = libraryDao._findById(libraryIds[i]);
					libraries.add(library);
		        }
				project.setLibraries(libraries);
			} finally {
			    this.close();
			}
        }
        this.save(project);
    }

    public void _delete(ProjectPO project) throws HibernateException {
        Session session = currentSession();
        session.delete(project);
    }

    public void delete(ProjectPO project) throws HibernateException {
        try {
            beginTransaction(true);
            this._delete(project);
            commit();
        } catch (HibernateException e) {
            rollback();
            throw e;
        } finally {
            this.close();
        }
    }

    /**
     * A null array does nothing. All deletions share one transaction, so a failure on any id rolls
     * back the whole batch.
     */
    public void delete(String[] ids) throws HibernateException {
        if(ids == null) return;
        try {
            beginTransaction(true);
            for (int i = 0; i < ids.length; i++) {
                ProjectPO project = this._findById(ids[i]);
                this._delete(project);
            }
            commit();
        } catch (HibernateException e) {
            rollback();
            throw e;
        } finally {
            this.close();
        }
    }
    ////////////////////////////////////////////////
    // ////helper function
    ////////////////////////////////////////////////

    public static Project createProject(ProjectPO data) {
        Project project = new Project();
        project.setId(data.getId());
        project.setName(data.getName());
        project.setDescription(data.getDescription());
        project.setAuthor(data.getAuthor());
        // A project with no library set gets an empty array instead of null.
        if(data.getLibraries()==null)
        {
	    	project.setLibraries(new Object[0]);
	    	return project;
        }
    	Object[] libraries = data.getLibraries().toArray();
    	// Arrays.sort uses the natural ordering, so the library records must be mutually
    	// Comparable.
    	Arrays.sort(libraries);
    	List libs = new ArrayList();
    	for (int i = 0; i < libraries.length; i++) {
    		LibraryPO libdata = (LibraryPO) libraries[i];
    		Library lib = LibraryDAO.createLibrary(libdata);
    		libs.add(lib);
        }
    	project.setLibraries(libs.toArray());
        return project;
    }
}
