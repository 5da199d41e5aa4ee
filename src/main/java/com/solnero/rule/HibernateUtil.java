/*
 * Keeps its own SessionFactory, built at class load from four mapped classes, plus a per-thread
 * Session for callers of its static methods.
 */
package com.solnero.rule;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HibernateUtil {

	private static Log log = LogFactory.getLog(HibernateUtil.class);

	private static final SessionFactory sessionFactory;
	static {
		try {

			// Create the SessionFactory
			Configuration config = new Configuration();
			config
				.addClass(ProjectPO.class)
				.addClass(LibraryPO.class)
				.addClass(RulePO.class)
				.addClass(FormulaPO.class);
			sessionFactory = config.buildSessionFactory();

		} catch (Throwable ex) {
			log.error("Initial SessionFactory creation failed.", ex);
			// Any failure, errors included, is logged and rethrown as ExceptionInInitializerError,
			// after which the class cannot be initialized.
			throw new ExceptionInInitializerError(ex);
		}
	}
	public static final ThreadLocal session = new ThreadLocal();

	public static Session currentSession() throws HibernateException {
		Session s = (Session) session.get();
		// Open a new Session, if this Thread has none yet
		if (s == null) {
			s = sessionFactory.openSession();
			session.set(s);
		}
		return s;
	}

	/**
	 * The thread's slot is cleared before closing, so the next currentSession opens a fresh
	 * session even if close throws.
	 */
	public static void closeSession() throws HibernateException {
		Session s = (Session) session.get();
		session.set(null);
		if (s != null)
			s.close();
	}
}
