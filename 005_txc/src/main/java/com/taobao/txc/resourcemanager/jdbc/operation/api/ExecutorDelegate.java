package com.taobao.txc.resourcemanager.jdbc.operation.api;

import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JDBC call an operation wraps, under the names the operation classes use; it is the same
 * thing as Invoker (and ISqlExecutor), which the executors use.
 */
public interface ExecutorDelegate<T> extends Invoker<T> {

    /**
     * Runs the call on stat with the arguments the application gave the statement method.
     */
    Object executeOperation(Statement stat, Object[] args) throws SQLException;

    /**
     * The result for a statement that is not run, e.g. an update count of num.
     */
    Object toResultObject(int num);

    @SuppressWarnings("unchecked")
    @Override
    default T invoke(Statement stmt, Object... args) throws SQLException {
        return (T) executeOperation(stmt, args);
    }

    @SuppressWarnings("unchecked")
    @Override
    default T getDefaultResult(int index) {
        return (T) toResultObject(index);
    }
}
