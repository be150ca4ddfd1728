/*
 * Runs update text passed with each call on a plain Statement; it holds no state, so one instance
 * serves all callers.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless singleton that runs args[0] as the update text on a plain statement.
 */
public class UpdateExecutor implements ISqlExecutor<Integer> {

    private static final UpdateExecutor INSTANCE = new UpdateExecutor();

    private UpdateExecutor() {
    }

    public static final UpdateExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer execute(Statement st, Object... args) throws SQLException {
        // An empty args throws ArrayIndexOutOfBoundsException, and a non-String first element
        // throws ClassCastException.
        return st.executeUpdate((String) args[0]);
    }

    @Override
    public Integer mockExecute(int result) {
        // Returns the caller's count without touching the database.
        return result;
    }
}
