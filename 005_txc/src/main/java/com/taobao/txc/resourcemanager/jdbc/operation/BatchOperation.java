/*
 * A singleton ExecutorDelegate typed to int[] that runs the commands already batched on a prepared
 * statement; executeOperation forwards straight to runStatement.
 */
package com.taobao.txc.resourcemanager.jdbc.operation;

import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class BatchOperation implements ExecutorDelegate<int[]> {
    private static final BatchOperation INSTANCE = new BatchOperation();

    private BatchOperation() {}

    public final static BatchOperation getInstance() {
        return INSTANCE;
    }

    /**
     * paramValues are ignored; stat must be a PreparedStatement or the cast throws
     * ClassCastException, and executeBatch returns one update count per batched command.
     */
    public int[] runStatement(Statement stat, Object... paramValues) throws SQLException {
        return ((PreparedStatement)stat).executeBatch();
    }

    /**
     * Wraps a single count as a one-element array, so 5 becomes {5}.
     */
    public int[] toResult(int num) {
        return new int[] {num};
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
