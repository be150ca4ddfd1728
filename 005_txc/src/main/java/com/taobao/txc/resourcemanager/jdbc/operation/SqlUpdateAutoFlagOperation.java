/*
 * A singleton ExecutorDelegate that runs a plain SQL update with a generated-keys flag and returns
 * the row count; executeOperation passes its args through unchanged.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.SQLException;
import java.sql.Statement;

public class SqlUpdateAutoFlagOperation implements ExecutorDelegate {
    private static final SqlUpdateAutoFlagOperation INSTANCE = new SqlUpdateAutoFlagOperation();

    private SqlUpdateAutoFlagOperation() {}

    public final static SqlUpdateAutoFlagOperation getInstance() {
        return INSTANCE;
    }

    /**
     * Expects {sql, flag}, with flag a JDBC constant such as Statement.RETURN_GENERATED_KEYS; a
     * null flag throws NullPointerException when it is unboxed to int.
     */
    public Integer runStatement(Statement stat, Object... paramValues) throws SQLException {
        return stat.executeUpdate((String)paramValues[0], (Integer)paramValues[1]);
    }

    /**
     * Boxes the count, so 2 becomes Integer 2.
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
