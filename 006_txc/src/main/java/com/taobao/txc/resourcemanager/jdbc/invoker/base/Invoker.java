package com.taobao.txc.resourcemanager.jdbc.invoker.base;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs one JDBC call (executeUpdate, executeQuery, executeBatch ...) on the driver statement the
 * executors hand it, so an executor can take images around the call without knowing which call it
 * is. Implementations are stateless singletons.
 */
public interface Invoker<T> {

    /**
     * Makes the call on stmt; args are the arguments the application gave the statement method
     * (the SQL text first for a plain Statement, nothing for a PreparedStatement).
     */
    T invoke(Statement stmt, Object... args) throws SQLException;

    /**
     * The result the call would give for the count index (e.g. an update count), used where the
     * statement is not run.
     */
    T getDefaultResult(int index);
}
