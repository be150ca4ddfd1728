/*
 * A singleton ExecutorDelegate that runs a plain SQL query on a Statement and returns its
 * ResultSet, with executeOperation passing its args through as paramValues.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlQueryOperation implements ExecutorDelegate {
    private static final SqlQueryOperation INSTANCE = new SqlQueryOperation();

    private SqlQueryOperation() {
    }

    public final static SqlQueryOperation getInstance() {
        return INSTANCE;
    }

    /**
     * paramValues[0] must be the SQL String; an empty array throws ArrayIndexOutOfBoundsException
     * and a non-String throws ClassCastException.
     */
    public ResultSet runStatement(Statement stat, Object... paramValues) throws SQLException {
        return stat.executeQuery((String)paramValues[0]);
    }

    /**
     * A ResultSet cannot come from a count, so this always throws the unchecked TxcException.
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
