/*
 * Reads, reorders and deletes LibraryPO rows through the thread-bound session of HibernateBase,
 * and turns a LibraryPO into a Library holding Rule objects. Public methods wrap underscore
 * helpers in the begin, commit, rollback and close sequence; findById and findAll skip
 * beginTransaction and only close. Deleting a library first clears the library reference of each
 * of its rules and saves them, then removes the library row.
 */
package com.solnero.rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;

/**
 * 规则库数据库操作类。
 * 
 * 完成对规则库表的数据库操作功能。
 * 
 */

public class LibraryDAO extends HibernateBase {

	public LibraryPO _findById(String id) throws HibernateException {
		return (LibraryPO) currentSession().load(LibraryPO.class, id);
	}

	/**
	 * No beginTransaction call: load runs on the current session without a transaction, and close
	 * ends that session afterwards.
	 */
	public LibraryPO findById(String id) throws HibernateException {
		try {
			return _findById(id);
		} finally {
			close();
		}
	}

	public LibraryPO _findByName(String name)
		throws HibernateException {
		Query query = currentSession().createQuery(
			"select library from LibraryPO as library where library.name=:name");
		query.setString("name", name);
		Iterator it = query.iterate();
		// A name with no row throws HibernateException; with several matches only the first is
		// returned.
		if (!it.hasNext())
			throw new HibernateException("没有找到规则库[" + name + "]");
		return (LibraryPO) it.next();
	}

	public LibraryPO findByName(String name)
		throws HibernateException {
		try {
			beginTransaction(false);
			return _findByName(name);
		} finally {
			close();
		}
	}

	/**
	 * 获取所有的规则库项，按顺序排列。
	 * 
	 * @return 规则库数据对象的列表，List<LibraryPO>
	 * @throws HibernateException
	 */
	public List findAll()
		throws HibernateException {
		try {
			return _findAll();
		} finally {
			close();
		}
	}

	public List _findAll()
		throws HibernateException {
		// Sorted by index alone, the value that saveAll and adjustOrder assign.
		String hql = "select library from LibraryPO as library order by library.index";
		Query query = currentSession().createQuery(hql);
		return query.list();
	}

	/**
	 * A null array throws NullPointerException here, unlike adjustOrder, which returns early.
	 */
	public void saveAll(String[] ids) throws HibernateException {
		try {
			beginTransaction(true);
			for (int i = 0; i < ids.length; ++i) {
				LibraryPO library = _findById(ids[i]);
				// The array position becomes the index, so ids {"b", "a"} give b index 0 and a
				// index 1, the order _findAll returns.
				library.setIndex(i);
				_save(library);
			}
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	public void save(LibraryPO library) throws HibernateException {
		try {
			beginTransaction(true);
			_save(library);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	public void _add(LibraryPO library) throws HibernateException {
		library.setId("");
		save(library);
	}

	public void _save(LibraryPO library) throws HibernateException {
		currentSession().saveOrUpdate(library);
	}

	public void _delete(LibraryPO library)
		throws HibernateException {
		RuleDAO rdao = new RuleDAO();
		List list = library.getRules();
		// Each rule's library reference is cleared and the rule saved first, so no rule still
		// refers to the library when it is deleted.
		for (Iterator it = list.iterator(); it.hasNext();) {
			RulePO rule = (RulePO) it.next();
			rule.setLibrary(null);
			rdao._save(rule);
		}
		library.setRules(null);
		_save(library);
		currentSession().delete(library);
	}

	public void delete(LibraryPO library)
		throws HibernateException {
		try {
			beginTransaction(true);
			_delete(library);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * A null array is a no-op; all ids are deleted in one transaction, so a failure on any id
	 * rolls back the whole batch.
	 */
	public void delete(String[] ids) throws HibernateException {
		if (ids == null)
			return;
		try {
			beginTransaction(true);
			for (int i = 0; i < ids.length; ++i) {
				LibraryPO library = _findById(ids[i]);
				_delete(library);
			}
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * Same renumbering as saveAll, except that null ids return without touching the database.
	 */
	public void adjustOrder(String[] ids) throws HibernateException {
		if (ids == null)
			return;
		try {
			beginTransaction(true);
			for (int i = 0; i < ids.length; ++i) {
				LibraryPO library = _findById(ids[i]);
				library.setIndex(i);
				_save(library);
			}
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	public static Library createLibrary(LibraryPO data) {
		Library library = new Library();
		library.setName(data.getName());
		List rules = data.getRules();
		if (rules == null) {
			library.setRules(new Object[0]);
			return library;
		}
		List ruleList = new ArrayList();
		for (Iterator it = rules.iterator(); it.hasNext();) {
			RulePO ruledata = (RulePO) it.next();
			// Null entries are skipped, so the array can be shorter than the list; three entries
			// with one null give a two-element array.
			if (ruledata == null)
				continue;
			Rule rule = RuleDAO.createRule(ruledata);
			ruleList.add(rule);
		}
		library.setRules(ruleList.toArray());
		return library;
	}

}
