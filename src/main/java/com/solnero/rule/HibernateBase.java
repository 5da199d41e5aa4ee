/*
 * Supplies the session and transaction handling that FormulaDAO and LibraryDAO inherit. A static
 * initializer builds one SessionFactory from the default configuration, and currentSession gives
 * each thread its own session through a ThreadLocal. Write helpers follow one order:
 * beginTransaction(true), the underscore operation, commit, rollback on HibernateException, and
 * close in finally. Close drops the thread's session, so the next call opens a new one. The
 * instance fields commit, session and transaction carry the current call's state between those
 * steps.
 */
package com.solnero.rule;

import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.cfg.Configuration;

public class HibernateBase {

	protected boolean			commit			= false;
	protected Session			session			= null;
	protected Transaction		transaction		= null;
	
	protected static Configuration config = null;
	protected static SessionFactory sessionFactory	= null;
	
	static {
		// A HibernateException here is rethrown as a RuntimeException during class initialization,
		// so no subclass can be used.
		try {
				config = new Configuration();
				sessionFactory = config.configure().buildSessionFactory();
		} catch (HibernateException e) {
			e.fillInStackTrace();
			throw new RuntimeException("Hibernate初始化失败!");
		}
	}

	/**
	 * Replaces the static sessionFactory, shared by all instances and threads, with one built only
	 * from the four listed mapped classes.
	 */
	protected void initHibernate() throws HibernateException {
		Configuration config = new Configuration();
		config
			.addClass(ProjectPO.class)
			.addClass(LibraryPO.class)
			.addClass(RulePO.class)
			.addClass(FormulaPO.class);
		sessionFactory = config.buildSessionFactory();
	}

	protected void beginTransaction(boolean commit) throws HibernateException {
		session = currentSession();
		// The flag is kept so commit and rollback act only when a transaction was actually
		// started.
		this.commit = commit;
		if (commit) {
			transaction = session.beginTransaction();
		} else // 不启动事务，这在只进行读取操作时是允许的。
			{
			transaction = null;
		}
	}

	/**
	 * 提交对数据库的修改操作
	 * 
	 */
	protected void commit() throws HibernateException {
		if (commit && transaction != null) {
			transaction.commit();
		} else {
			return;
		}
	}

	/**
	 * Returns true only when a started transaction was rolled back; a failing rollback is caught
	 * and reported as false.
	 */
	protected boolean rollback() {
		if (commit && transaction != null) {
			try {
				transaction.rollback();
				return true;
			} catch (HibernateException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns false instead of throwing when closing the session fails.
	 */
	protected boolean close() {
		try {
			session = null;
			closeSession();
			return true;
		} catch (HibernateException e) {
			return false;
		}
	}

	/**
	 * Any parse failure yields defaultValue: toInt("7", 0) is 7, while toInt(null, 0) and
	 * toInt("12a", 0) are 0.
	 */
	public static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * One Session per thread, shared by every HibernateBase instance on that thread, so one DAO's
	 * close also ends the session other DAOs on that thread are using.
	 */
	public static final ThreadLocal sessionLocal = new ThreadLocal();

	public static Session currentSession() throws HibernateException {
		Session s = (Session) sessionLocal.get();
		if (s == null) {
			s = sessionFactory.openSession();
			sessionLocal.set(s);
		}
		return s;
	}

	public static void closeSession() throws HibernateException {
		Session s = (Session) sessionLocal.get();
		sessionLocal.set(null);
		if (s != null)
			s.close();
	}

	public List _findAll(String hql) throws HibernateException {
		Query query = currentSession().createQuery(hql);
		return query.list();
	}

	public int _count(String hql) throws HibernateException {
		Query query = currentSession().createQuery(hql);
		// Expects the first result to be an Integer such as a count; an empty result makes next()
		// throw.
		return ((Integer) query.iterate().next()).intValue();
	}

	public List _findByPage(String hql, int page, int countperpage)
		throws HibernateException {
		// Pages below 1 return null rather than an empty list.
		if (page < 1)
			return null;
		// _findByIndex 的起始位置从 1 开始计数
		int start = (page - 1) * countperpage + 1;
		return _findByIndex(hql, start, countperpage);
	}

	public List _findByIndex(String hql, int start, int count)
		throws HibernateException {
		Query query = currentSession().createQuery(hql);
		// A start or count of 0 or below leaves the query unbounded at that end.
		if (start > 0)
			query.setFirstResult(start - 1);
		if (count > 0)
			query.setMaxResults(count);
		return query.list();
	}

	public void _delete(Object po) throws HibernateException {
		currentSession().delete(po);
	}

	public Object _findById(String id, Class clazz) throws HibernateException {
		return currentSession().load(clazz, id);
	}

	public void delete(Object po) throws HibernateException {
		try {
			beginTransaction(true);
			_delete(po);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * A HibernateException is rolled back and rethrown to the caller.
	 */
	public void save(Object po) throws HibernateException {
		try {
			beginTransaction(true);
			_save(po);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	public void _save(Object po) throws HibernateException {
		currentSession().saveOrUpdate(po);
	}

}
