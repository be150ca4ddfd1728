package com.taobao.txc.resourcemanager.jdbc.executor.api;

import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JDBC call an executor wraps, under the names the AT executors use; it is the same thing as
 * Invoker, which the other executors use.
 */
public interface ISqlExecutor<T> extends Invoker<T> {

    T execute(Statement st, Object... args) throws SQLException;

    /**
     * The result for a statement that is not run, e.g. an update count of 0.
     */
    T mockExecute(int result);

    /**
     * Bridges Invoker to this interface, so implementors only write execute and mockExecute.
     */
    @Override
    default T invoke(Statement stmt, Object... args) throws SQLException {
        return execute(stmt, args);
    }

    /**
     * The index Invoker passes is handed to mockExecute as the result, unchanged.
     */
    @Override
    default T getDefaultResult(int index) {
        return mockExecute(index);
    }
}
