/*
 * Hibernate user type that stores one String property across nine columns: an INTEGER with the
 * text length, then eight VARCHAR segments of at most BUFLEN characters each. nullSafeSet cuts the
 * text into consecutive segments and binds null to the unused ones. nullSafeGet joins the non-null
 * segments back together. The length of the array from sqlTypes sets the column count for both
 * directions.
 */
package com.solnero.rule;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.UserType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 长文本类型：将长文本分段存储，第一个字段存放文本长度，
 * 其后每个字段最多存放BUFLEN个字符。
 */
public class MultiStringType implements UserType {
	private static Log log = LogFactory.getLog(MultiStringType.class.getName());

	public MultiStringType() {
	}

	public final boolean equals(final Object x, final Object y)
			throws HibernateException {
		// Comparison that tolerates null: two nulls are equal, and a null never equals a non-null
		// value.
		return ObjectUtils.equals(x, y);
	}

	public final Object deepCopy(Object object) throws HibernateException {
		if (object instanceof String) {
			return new String((String) object);
		} else
			return object;
	}

	public final boolean isMutable() {
		return false;
	}

	/**
	 * The stored length is never read back, and the result is never null: a row whose segments are
	 * all null reads back as an empty string.
	 */
	public final Object nullSafeGet(final ResultSet rs, final String[] names,
			final Object owner) throws HibernateException, SQLException {
		StringBuffer sb = new StringBuffer();
		// names[0] is the length column; the text segments follow it
		for (int i = 1; i < names.length; i++) {
			final String value = rs.getString(names[i]);
			if (value != null)
				sb.append(value);
		}
		return sb.toString();
	}

	public final void nullSafeSet(final PreparedStatement ps, final Object value,
			int index) throws HibernateException, SQLException {
		// A null property is written as length 0 with every segment null, so it comes back from
		// nullSafeGet as an empty string, not null.
		String data = value == null ? "" : (String) value;
		char buf[] = new char[BUFLEN];
		int len = data.length();
		log.info("设置第" + index + "个参数为：" + len);
		// n is one past the last column of this type. For index 1, n is 10: the length goes to
		// parameter 1 and segments go to 2 through 9. For example, 1500 characters put 700, 700
		// and 100 characters in 2, 3 and 4, and parameters 5 through 9 get null.
		int n = index + sqlTypes().length;
		ps.setInt(index++, len);
		StringReader sr = new StringReader(data);
		try {
			len = sr.read(buf, 0, BUFLEN);
			while ((len > 0) && (index < n)) {
				String s = String.valueOf(buf, 0, len);
				ps.setString(index++, s);
				len = sr.read(buf, 0, BUFLEN);
			}
			// Any text still unread after all eight segments are bound, more than 5600 characters,
			// is rejected rather than cut short.
			if (len > 0)
				throw new HibernateException("文本超过" + (sqlTypes().length - 1) * BUFLEN + "个字符，无法保存");
		} catch (final IOException e) {
			e.fillInStackTrace();
			throw new HibernateException(e.getMessage());
		} finally {
			sr.close();
		}
		// Every segment column left unfilled is bound to null, so the statement has no unset
		// parameter.
		while (index < n) {
			log.info("设置" + index + "为空");
			ps.setNull(index++, Types.VARCHAR);
		}
	}

	/**
	 * A new array is built on each call. Its length of 9 (one length column plus eight segments)
	 * sets both the column count and the capacity in nullSafeSet.
	 */
	public final int[] sqlTypes() {
		final int s[] = { Types.INTEGER, Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR
				,Types.VARCHAR};
		return s;
	}

	public final Class returnedClass() {
		return String.class;
	}

	/** 每个分段字段最多存放的字符数 */
	static public final int BUFLEN = 700;
}
