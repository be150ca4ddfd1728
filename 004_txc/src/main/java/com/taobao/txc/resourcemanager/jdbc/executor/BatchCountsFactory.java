package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless singleton that runs a prepared statement's queued batch; args are ignored. A single count is given as a one-element array.
 */
public class BatchCountsFactory implements ISqlExecutor<int[]> {

    private static final BatchCountsFactory INSTANCE = new BatchCountsFactory();

    private BatchCountsFactory() {
    }

    public static final BatchCountsFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public int[] execute(Statement st, Object... args) throws SQLException {
        // st has to be a PreparedStatement, or the cast throws ClassCastException. The result
        // holds one count for each queued batch entry, in the order they were added.
        return ((PreparedStatement) st).executeBatch();
    }

    @Override
    public int[] mockExecute(int result) {
        // A single count becomes a one-element array, so the batch path still returns the shape it
        // normally does.
        return new int[] {result};
    }
}
