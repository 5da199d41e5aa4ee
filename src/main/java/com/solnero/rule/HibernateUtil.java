package com.solnero.rule;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps its own factory and thread-local session, separate from HibernateBase.
 */
public class HibernateUtil {

	static Class hibernateUtilClass;
	static Class formulaPOClass;
	static Class rulePOClass;
	static Class libraryPOClass;
	static Class projectPOClass;

	private static Log log =
		LogFactory.getLog(
			(hibernateUtilClass == null
				? (hibernateUtilClass = classForName("com.solnero.rule.HibernateUtil"))
				: hibernateUtilClass));

	private static final SessionFactory sessionFactory;
	static {
		try {

			// Create the SessionFactory
			Configuration config = new Configuration();
			config
				.addClass(
					(projectPOClass == null
						? (projectPOClass = classForName("com.solnero.rule.ProjectPO"))
						: projectPOClass))

				.addClass(
					(libraryPOClass == null
						? (libraryPOClass = classForName("com.solnero.rule.LibraryPO"))
						: libraryPOClass))

				.addClass(
					(rulePOClass == null
						? (rulePOClass = classForName("com.solnero.rule.RulePO"))
						: rulePOClass))

				.addClass(
					(formulaPOClass == null
						? (formulaPOClass = classForName("com.solnero.rule.FormulaPO"))
						: formulaPOClass));
			// Built from the four mapped classes only, not from a configuration file.
			sessionFactory = config.buildSessionFactory();

		} catch (Throwable ex) {
			log.error("Initial SessionFactory creation failed.", ex);
			// Any failure prevents the class from loading, and later uses raise
			// NoClassDefFoundError.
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

	public static void closeSession() throws HibernateException {
		Session s = (Session) session.get();
		session.set(null);
		if (s != null)
			s.close();
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
