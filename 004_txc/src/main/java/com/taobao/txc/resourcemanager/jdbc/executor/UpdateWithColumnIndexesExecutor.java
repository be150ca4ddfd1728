/*
 * Adapts Statement.executeUpdate(String, int[]) to the ISqlExecutor contract so the TXC executors
 * can run it through one shared instance. mockExecute returns the count it is given for a
 * statement that is not run.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless singleton for Statement.executeUpdate(sql, columnIndexes): args are the SQL and the int[].
 */
public class UpdateWithColumnIndexesExecutor implements ISqlExecutor<Integer> {

    /**
     * Built eagerly when the class loads, so getInstance needs no locking and every caller shares
     * this object.
     */
    private static final UpdateWithColumnIndexesExecutor INSTANCE = new UpdateWithColumnIndexesExecutor();

    private UpdateWithColumnIndexesExecutor() {
    }

    public static final UpdateWithColumnIndexesExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer execute(Statement st, Object... args) throws SQLException {
        // args[0] must be the SQL String and args[1] the int[] of column indexes. A different type
        // throws ClassCastException, and fewer than two arguments throw
        // ArrayIndexOutOfBoundsException.
        return st.executeUpdate((String) args[0], (int[]) args[1]);
    }

    @Override
    public Integer mockExecute(int result) {
        // The count passes through unchanged. For example, mockExecute(0) gives Integer 0, the
        // same shape as the update count executeUpdate reports.
        return result;
    }
}
