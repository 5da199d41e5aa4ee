/*
 * Reads and writes FormulaPO rows through Hibernate using the thread-bound session from
 * HibernateBase. Most underscore-prefixed methods only issue session calls and leave the session
 * to the caller. The unprefixed ones wrap them in beginTransaction, commit or rollback on
 * HibernateException, and close in finally, which discards the thread's session. Writes arrive as
 * form-style strings or as a Variable and are copied into a FormulaPO, with data type and type
 * flags packed into one int, before saveOrUpdate.
 */
package com.solnero.rule;

import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;

/**
 * 变量数据库操作类。
 * 
 * 完成对变量表的数据库操作功能。
 * 
 */

public class FormulaDAO extends HibernateBase {
	
	/**
	 * @param name
	 * @return
	 * @throws HibernateException
	 */
	public FormulaPO _findByName(String name) throws HibernateException {
		Query query = currentSession().createQuery(
			"select formula from FormulaPO as formula where formula.name=:name");
		query.setString("name", name);
		// Throws HibernateException when no row has this name; with several matches only the
		// first is returned.
		Iterator it = query.iterate();
		if (!it.hasNext())
			throw new HibernateException("没有找到变量[" + name + "]");
		return (FormulaPO) it.next();
	}

    /**
     * 从数据库的变量表中查询对应的变量项， 生成变量数据对象。
     * 
     * @param id
     *            变量标识
     * @return 变量数据对象
     * @throws HibernateException
     */
    public FormulaPO _findById(String id) throws HibernateException {
        // load assumes a row with this id exists and does not return null for a missing id.
        return (FormulaPO) currentSession().load(FormulaPO.class, id);
    }

	/**
	 * 从数据库的变量表中查询对应的变量项， 生成变量数据对象。
	 * 
	 * @param id 变量标识
	 * @return 变量数据对象
	 * @throws HibernateException
	 */
	public FormulaPO findById(String id) throws HibernateException {
		try {
			// false starts no transaction; the returned object outlives the session closed in
			// finally, so the caller receives it detached.
			beginTransaction(false);
			return _findById(id);
		} finally {
			close();
		}
	}

	/**
	 * @param name
	 * @return
	 * @throws HibernateException
	 */
	public FormulaPO findByName(String name) throws HibernateException {
		try {
			beginTransaction(false);
			return _findByName(name);
		} finally {
			close();
		}
	}

    /**
     * 获取所有的变量项。
     * 
     * @return 变量数据对象的列表，List<FormulaPO>
     * @throws HibernateException
     */
	public List formulas() throws HibernateException {
		return findAll();
	}

	public List findAll() throws HibernateException {
		try {
			beginTransaction(false);
			return _findAll();
		} finally {
			close();
		}
	}

	public List _findAll() throws HibernateException {
		// Rows are ordered by index, with date breaking ties.
		String hql = "select formula from FormulaPO as formula order by formula.index, formula.date";
		Query query = currentSession().createQuery(hql);
		return query.list();
	}

	public void add(
		String name,
		String datatype,
		String type,
		String inout,
		String index,
		String author,
		String desc,
        String formula,
		String defval,
		String example) throws HibernateException {
		// The empty id makes save build a new FormulaPO instead of loading one.
		save("", name, datatype, type, inout, index, author, desc, formula, defval, example);
	}

	public void save(
		String id,
		String name,
		String datatype,
		String type,
		String inout,
		String index,
		String author,
		String desc,
        String formulaText,
		String defval,
		String example) throws HibernateException {
		FormulaPO formula = null;
		// A non-empty id loads the row through findById, which opens and closes its own session
		// before the fields below are set.
		if (id != null && id.length() > 0) {
			formula = findById(id);
		} else {
			formula = new FormulaPO();
		}
		formula.setName(name);
		formula.setAuthor(author);
		formula.setDescription(desc);
		formula.setFormula(formulaText);
		formula.setExample(example);
		formula.setDefault(defval);
		// Null or non-numeric strings become 0 through toInt.
		int itype = HibernateBase.toInt(type, 0);
		int idatatype = HibernateBase.toInt(datatype, 0);
		int iinout = HibernateBase.toInt(inout, 0);
		// 数据类型存放在高16位，类型和输入输出标志在低位
		formula.setType((idatatype << 16) + itype + iinout);
		formula.setIndex(HibernateBase.toInt(index, 0));
		save(formula);
	}

    /**
     * 将指定的数据对象 formula 作为新的变量项，添加到数据库中。
     * 
     * @param formula
     *            要添加的数据对象
     * @throws HibernateException
     */
	public void add(FormulaPO formula) throws HibernateException {
		try {
			beginTransaction(true);
			_add(formula);
		} finally {
			close();
		}
	}

	/**
	 * Commits on success; a HibernateException is rolled back and rethrown, and the session is
	 * closed either way.
	 */
	public void save(FormulaPO formula) throws HibernateException {
		try {
			beginTransaction(true);
			_save(formula);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * Resets the id to the empty string and hands off to save, which manages its own transaction.
	 */
	public void _add(FormulaPO formula) throws HibernateException {
		formula.setId("");
		save(formula);
	}

	public void _save(FormulaPO formula) throws HibernateException {
		currentSession().saveOrUpdate(formula);
	}

	public void _delete(FormulaPO formula) throws HibernateException {
		currentSession().delete(formula);
	}

	public void delete(FormulaPO formula) throws HibernateException {
		try {
			beginTransaction(true);
			_delete(formula);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * A null array is a no-op; all ids are deleted in one transaction, so a failure on any id also
	 * undoes the deletions before it.
	 */
	public void delete(String[] ids) throws HibernateException {
		if (ids == null) {
			return;
		}
		try {
			beginTransaction(true);
			for (int i = 0; i < ids.length; ++i) {
				// Each id is loaded into the session first because delete takes an object, not an
				// id.
				FormulaPO formula = _findById(ids[i]);
				_delete(formula);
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
     * 将指定的数据对象作为变量存入数据库中。
     * 
     * @param formula
     *            变量数据对象
     * @throws HibernateException
     */
	public void addFormula(FormulaPO formula) throws HibernateException {
		try {
			beginTransaction(true);
            currentSession().saveOrUpdate(formula);
			commit();
		} catch (HibernateException e) {
			rollback();
			throw e;
		} finally {
			close();
		}
	}

    /**
     * 将指定的变量对象转换为数据对象后存入数据库中。
     * 
     * @param variable
     *            变量对象
     * @throws HibernateException
     */
	public void addVariable(Variable variable) throws HibernateException {
		FormulaPO formula = toFormula(variable);
		addFormula(formula);
	}

	/**
	 * @param variable
	 */
	public static FormulaPO toFormula(Variable variable) {
		FormulaPO formula = new FormulaPO();
		formula.setId(variable.getId());
		formula.setName(variable.getName());
		// Data type goes to the high 16 bits as in save, with the Variable's type added whole;
		// type 3 and data type 1 give 65539.
		formula.setType(variable.getType() + (variable.getDataType() << 16));
		// The cast requires the Variable's default to be a String or null; any other object throws
		// ClassCastException.
		formula.setDefault((String) variable.getDefault());
		formula.setIndex(variable.getIndex());
		formula.setAuthor(variable.getAuthor());
		formula.setDescription(variable.getDescription());
		formula.setFormula(variable.getFormula());
		formula.setVersion(variable.getVersion());
		formula.setExample(variable.getExample());
		// A Variable with no date is stamped with the current time; otherwise its time is copied
		// into a new java.sql.Date.
		if (variable.getDate() == null)
			formula.setDate(new Date(System.currentTimeMillis()));
		else
			formula.setDate(new Date(variable.getDate().getTime()));
		formula.setMemo(variable.getMemo());
		formula.setFlag(variable.getFlag());
		return formula;
	}

}
