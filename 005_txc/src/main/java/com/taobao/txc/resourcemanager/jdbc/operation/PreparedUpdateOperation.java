/*
 * A singleton ExecutorDelegate that runs an already prepared INSERT, UPDATE or DELETE and returns
 * its row count; executeOperation forwards to runStatement.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class PreparedUpdateOperation implements ExecutorDelegate {
    private static final PreparedUpdateOperation INSTANCE = new PreparedUpdateOperation();

    private PreparedUpdateOperation() {}

    public final static PreparedUpdateOperation getInstance() {
        return INSTANCE;
    }

    /**
     * paramValues are ignored because the SQL and parameters live on stat, which must be a
     * PreparedStatement.
     */
    public Integer runStatement(Statement stat, Object... paramValues) throws SQLException {
        return ((PreparedStatement)stat).executeUpdate();
    }

    /**
     * Boxes the count, so 3 becomes Integer 3; toResultObject returns that same value.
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
