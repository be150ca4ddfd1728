/*
 * A singleton ExecutorDelegate that executes an already prepared query and returns its ResultSet;
 * executeOperation forwards to runStatement and ignores the args array.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PreparedQueryOperation implements ExecutorDelegate {
    private static final PreparedQueryOperation INSTANCE = new PreparedQueryOperation();

    private PreparedQueryOperation() {
    }

    public final static PreparedQueryOperation getInstance() {
        return INSTANCE;
    }

    /**
     * The SQL and bound parameters must already be set on stat, which has to be a
     * PreparedStatement or the cast fails.
     */
    public ResultSet runStatement(Statement stat, Object... paramValues) throws SQLException {
        return ((PreparedStatement)stat).executeQuery();
    }

    /**
     * No ResultSet can be built from a count, so this always throws TxcException, which is
     * unchecked since no throws clause is declared.
     */
    public ResultSet toResult(int num) {
        throw new TxcException("not support");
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
