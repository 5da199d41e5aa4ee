/*
 * Drops and recreates every table mapped in the default Hibernate configuration, writing the
 * generated DDL to rule.sql as well.
 */
package com.solnero.rule;

import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.tool.hbm2ddl.SchemaExport;

/*
 * 根据Hibernate PO类和配置信息，创建相应的表结构。
 * 
 * 此程序在处理完毕后会自动退出。
 * 
 */
public class CreateTable {
    
    public static void main(String[] args) throws Exception {
        Configuration config = new Configuration();
        config.configure().buildSessionFactory();
        SchemaExport dbExport = new SchemaExport(config);
		dbExport.setOutputFile("rule.sql");
        // Dropping first lets create replace existing tables; both calls print the script and also
        // execute it against the database.
        dbExport.drop(true, true);
        dbExport.create(true, true);
        System.out.println("成功建立数据库表!");
    }
    
}
