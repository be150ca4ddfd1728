package com.taobao.txc.resourcemanager.jdbc.operation.api;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JDBC call an operation wraps, under the names the operation classes use; it is the same
 * thing as ISqlExecutor (and Invoker), which the executors use, so an operation can be handed to
 * them.
 */
public interface ExecutorDelegate<T> extends ISqlExecutor<T> {

    /**
     * Runs the call on stat with the arguments the application gave the statement method.
     */
    Object executeOperation(Statement stat, Object[] args) throws SQLException;

    /**
     * The result for a statement that is not run, e.g. an update count of num.
     */
    Object toResultObject(int num);

    /**
     * Unchecked: T is erased, so a result of the wrong type fails with ClassCastException where
     * the caller uses it, not here.
     */
    @SuppressWarnings("unchecked")
    @Override
    default T execute(Statement st, Object... args) throws SQLException {
        // args is the varargs array itself and is passed on without copying.
        return (T) executeOperation(st, args);
    }

    @SuppressWarnings("unchecked")
    @Override
    default T mockExecute(int result) {
        // The count goes to toResultObject unchanged.
        return (T) toResultObject(result);
    }
}
