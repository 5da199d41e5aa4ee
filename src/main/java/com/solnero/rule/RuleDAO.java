/*
 * Reads and writes stored rule records through Hibernate sessions and converts them into Rule
 * objects. Most operations come in pairs: an underscore method that works on currentSession(), and
 * a public wrapper that calls beginTransaction, delegates, and calls close in a finally block.
 * Write wrappers also commit, and on HibernateException they roll back and rethrow. The
 * string-based save either builds or reloads a record, sets its version, links it to a library,
 * and ends in the transactional save(RulePO).
 */
package com.solnero.rule;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

public class RuleDAO extends HibernateBase {

    private final boolean useOracleClob = false;

    /**
     * Reads the whole CLOB into a string in 4096-character chunks, stopping when read returns -1
     * at end of stream. A null CLOB returns null. The reader is closed in finally, and errors from
     * closing it are ignored.
     */
    protected String readClob(Clob clob) throws IOException, SQLException {
        if (clob == null) {
            return null;
        }
        Reader in = null;
        StringBuffer sb = new StringBuffer();
        char [] buf = new char[4096];
        try {
            in = clob.getCharacterStream();
            int len = in.read(buf);
            while (len > 0) {
                sb.append(buf, 0, len);
                len = in.read(buf);
            }
            return sb.toString();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {}
            }
            buf = null;
            in = null;
        }
    }

    /**
     * Uses Session.load on the current session, so a session must already be open; findById opens
     * one around it.
     */
    public RulePO _findById(String id) throws HibernateException {
        return (RulePO) currentSession().load(RulePO.class, id);
    }
    
    public RulePO findById(String id) throws HibernateException {
        try {
            beginTransaction(false);
            return _findById(id);
        } finally {
            close();
        }
    }
    
    public RulePO _findByName(String name) throws HibernateException {
        String hql = "select rule from RulePO as rule where rule.name=:name";
        Query query = currentSession().createQuery(hql);
        query.setString("name", name);
        
        // Takes the first match only. If no rule has this name, a HibernateException is thrown.
        Iterator it = query.iterate();
        if (!it.hasNext())
            throw new HibernateException("没有找到规则[" + name + "]");
        return (RulePO) it.next();
    }
    
    public RulePO findByName(String name) throws HibernateException {
        try {
            beginTransaction(false);
            return _findByName(name);
        } finally {
            close();
        }
    }    

    /**
     * Paging is delegated to _findByPage. Rules are ordered by index ascending, then by date with
     * the newest first.
     */
    public List findByPage(int pageNum, int pageLen) throws HibernateException {
        String hql = "select rule from RulePO as rule order by rule.index, rule.date desc";
        try {
            beginTransaction(false);
            return _findByPage(hql, pageNum, pageLen);
        } finally {
            close();
        }
    }

    public List findAll() throws HibernateException {
        try {
            beginTransaction(false);
            return _findAll();
        } finally {
            close();
        }
    }

    /**
     * Same ordering as findByPage, but with no paging.
     */
    public List _findAll() throws HibernateException {
        String hql = "select rule from RulePO as rule order by rule.index, rule.date desc";
        Query query = currentSession().createQuery(hql);
        return query.list();
    }

    public List findNone() throws HibernateException {
        try {
            beginTransaction(false);
            return _findNone();
        } finally {
            close();
        }
    }

    /**
     * Returns only rules that have no library assigned.
     */
    public List _findNone() throws HibernateException {
        String hql = "select rule from RulePO as rule where rule.library is null order by rule.index, rule.date desc";
        Query query = currentSession().createQuery(hql);
        return query.list();
    }

    /**
     * Resets the id to an empty string and saves within the caller's transaction. add does the
     * same, but opens its own transaction.
     */
    public void _add(RulePO rule) throws HibernateException {
        rule.setId("");
        _save(rule);
    }

    public void _save(RulePO rule) throws HibernateException {
        rule.getRule();
        Session session = currentSession();
        // saveOrUpdate inserts or updates depending on how Hibernate judges the record's
        // identifier.
        session.saveOrUpdate(rule);
    }

    public void add(RulePO rule) throws HibernateException {
        rule.setId("");
        save(rule);
    }

    /**
     * A HibernateException here is rolled back and rethrown to the caller.
     */
    public void save(RulePO rule) throws HibernateException {
        try{
            beginTransaction(true);
            _save(rule);
            commit();
        }catch(HibernateException e){
            rollback();
            throw e;
        }finally{
            close();
        }
    }

    /**
     * Every add overload delegates to the ten-argument save with an empty id, which sends it to
     * the new-record branch. The shorter overloads pass empty memo and flag values.
     */
    public void add(String name, String author, String index, String rule, String desc, String catalog, String libraryid)
        throws HibernateException{
        save("", name, author, index, rule, desc, catalog, libraryid, "", "");
    }

    public void save(String id, String name, String author, String index, String ruleText, String desc, String catalog, String libraryid)
        throws HibernateException{
        save(id, name, author, index, ruleText, desc, catalog, libraryid, "", "");
    }

    public void add(String name, String author, String index, String rule, String desc, String catalog, String libraryid, String memo, String flag)
        throws HibernateException{
        save("", name, author, index, rule, desc, catalog, libraryid, memo, flag);
    }

    public void save(String id, String name, String author, String index, String ruleText, String desc, String catalog, String libraryid, String memo, String flag)
        throws HibernateException{

        RulePO rule = null;
        // A non-empty id reloads the existing record and increments its version, so version 3
        // becomes 4. A null or empty id starts a new record at version 1.
        if(id != null && id.length()>0){
            rule = findById(id);
            rule.setVersion(rule.getVersion() + 1);//版本号加1
        }else{
            rule = new RulePO();
            rule.setVersion(1);//新建规则设置版本号为1
        }
        rule.setName(name);
        rule.setAuthor(author);
        // The date is reset to now, and frequence to 0 below, on every save, whether the record is
        // new or existing.
        rule.setDate(new Date(System.currentTimeMillis()));

        // The link is set on both sides: the rule points to the library, and the rule is added to
        // the library's rule collection. An empty or null libraryid clears the link.
        if(libraryid != null && libraryid.length()>0){
            LibraryDAO libdao = new LibraryDAO();
            LibraryPO library = libdao.findById(libraryid);
            rule.setLibrary(library);
            library.getRules().add(rule);
        } else {
            rule.setLibrary(null);
        }        
        rule.setDescription(desc);
        rule.setFrequence(0);
        rule.setRule(ruleText);
        rule.setCatalog(catalog);
        // The index arrives as text and is converted by toInt, with 0 passed as the second
        // argument.
        rule.setIndex(toInt(index, 0));
        rule.setMemo(memo);
        rule.setFlag(flag);

        // Persists through the transactional save(RulePO), which opens and closes its own
        // transaction.
        save(rule);
    }

    public void _delete(RulePO rule) throws HibernateException {
        Session session = currentSession();
        session.delete(rule);
    }

    public void delete(RulePO rule) throws HibernateException {
        try {
            beginTransaction(true);
            _delete(rule);
            commit();
        } catch (HibernateException e) {
            rollback();
            throw e;
        } finally {
            close();
        }
    }

    /**
     * All ids are deleted in one transaction, so a single failure rolls back every deletion. A
     * null array does nothing, and an empty array commits no change.
     */
    public void delete(String[] ruleid) throws HibernateException {
        if (ruleid == null) {
            return;
        }
        try {
            beginTransaction(true);
            for (int i = 0; i < ruleid.length; i++) {
                RulePO rule = _findById(ruleid[i]);
                _delete(rule);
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
     * Gives each rule its position in the array as its index, so ids {r7, r2} get 0 and 1. The
     * library is taken from the first rule that has one; rules met before that are saved one by
     * one. Once a library is found, its rule collection is replaced by the list of all given rules
     * and the library is saved.
     */
    public void adjustOrder(String[] ruleids) throws HibernateException {
        if (ruleids == null) {
            return;
        }
        try {
            beginTransaction(true);
            LibraryPO library = null;
            List rules = new ArrayList();
            for (int i = 0; i < ruleids.length; i++) {
                RulePO rule = _findById(ruleids[i]);
                if (library == null) {
                    library = rule.getLibrary();
                }
                rule.setIndex(i);
                rules.add(rule);
                if (library == null) {
                    _save(rule);
                }
            }
            if(library!=null){
                library.setRules(rules);
                currentSession().saveOrUpdate(library);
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
     * Copies the stored fields into a new Rule. Library, version and frequence are not copied, and
     * value starts as null.
     */
    public static Rule createRule(RulePO data){
        Rule rule = new Rule();
        rule.setName(data.getName());
        rule.setRule(data.getRule());
        rule.setId(data.getId());
        rule.setCatalog(data.getCatalog());
        rule.setMemo(data.getMemo());
        rule.setAuthor(data.getAuthor());
        rule.setIndex(data.getIndex());
        rule.setDate(data.getDate());
        rule.setFlag(data.getFlag());
        rule.setReader(data.getReader());
        rule.setWriter(data.getWriter());
        rule.setDescription(data.getDescription());
        
        return rule;
    }    
}
