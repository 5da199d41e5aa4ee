/*
 * 替身：代替旧的 Sun RowSet 参考实现中的 sun.jdbc.rowset.CachedRowSet，
 * 该类在任何仓库中都取不到。只有项目用到的无参构造函数和 populate(ResultSet)，
 * 数据交给 JDK 自带的 javax.sql.rowset.CachedRowSet 保存。
 */
package sun.jdbc.rowset;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.RowSetProvider;

/**
 * Populated rows cannot be read back from this stub, unlike the real class.
 */
public class CachedRowSet {
	private javax.sql.rowset.CachedRowSet rowset;

	public CachedRowSet() throws SQLException {
		rowset = RowSetProvider.newFactory().createCachedRowSet();
	}

	public void populate(ResultSet rs) throws SQLException {
		rowset.populate(rs);
	}
}
