/*
 * A singleton ExecutorDelegate that runs a plain SQL update and asks for generated keys from named
 * columns, returning the row count.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.SQLException;
import java.sql.Statement;

public class SqlUpdateColumnsOperation implements ExecutorDelegate {
    private static final SqlUpdateColumnsOperation INSTANCE = new SqlUpdateColumnsOperation();

    private SqlUpdateColumnsOperation() {}

    public final static SqlUpdateColumnsOperation getInstance() {
        return INSTANCE;
    }

    /**
     * Expects {sql, String[] column names}; the names select which generated key columns the
     * driver makes available.
     */
    public Integer runStatement(Statement stat, Object... paramValues) throws SQLException {
        return stat.executeUpdate((String)paramValues[0], (String[])paramValues[1]);
    }

    /**
     * Boxes the count unchanged, so 4 becomes Integer 4.
     */
    public Integer toResult(int num) {
        return num;
    }

    @Override
    public Object toResultObject(int num) {
        return toResult(num);
    }

	@Override
	public Object executeOperation(Statement stat, Object[] args)
			throws SQLException {
		return this.runStatement(stat, args);
	}
}
