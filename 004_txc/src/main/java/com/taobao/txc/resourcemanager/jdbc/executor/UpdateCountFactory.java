package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless singleton that runs a prepared statement's update; the values are already bound, so args are ignored.
 */
public class UpdateCountFactory implements ISqlExecutor<Integer> {

    private static final UpdateCountFactory INSTANCE = new UpdateCountFactory();

    private UpdateCountFactory() {
    }

    public static final UpdateCountFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer execute(Statement st, Object... args) throws SQLException {
        // st has to be a PreparedStatement, or the cast throws ClassCastException. The driver's
        // int count is boxed into an Integer.
        return ((PreparedStatement) st).executeUpdate();
    }

    @Override
    public Integer mockExecute(int result) {
        return result;
    }
}
