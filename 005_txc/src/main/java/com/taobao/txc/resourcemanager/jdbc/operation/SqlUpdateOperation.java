/*
 * A singleton ExecutorDelegate that runs one plain SQL update on a Statement and returns its row
 * count; executeOperation forwards its array to runStatement.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.SQLException;
import java.sql.Statement;

public class SqlUpdateOperation implements ExecutorDelegate {
    private static final SqlUpdateOperation INSTANCE = new SqlUpdateOperation();

    private SqlUpdateOperation() {
    }

    public final static SqlUpdateOperation getInstance() {
        return INSTANCE;
    }

    /**
     * Only paramValues[0], the SQL string, is read, and any later entries are ignored.
     */
    public Integer runStatement(Statement stat, Object... paramValues) throws SQLException {
        return stat.executeUpdate((String)paramValues[0]);
    }

    /**
     * Boxes the count unchanged, so 0 rows gives Integer 0.
     */
    public Integer toResult(int num) {
        return num;
    }

    @Override
    public Object toResultObject(int num) {
        return toResult(num);
    }

	@Override
	public Object executeOperation(Statement stat, Object[] paramValues)
			throws SQLException {
		return this.runStatement(stat, paramValues);
	}

}
