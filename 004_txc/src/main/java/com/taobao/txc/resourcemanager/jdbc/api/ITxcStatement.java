package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * implements JDBC dirver Statement
 *
 */
public interface ITxcStatement extends Statement {

    /**
     * The driver statement this one wraps; the executors run the SQL on it.
     */
    Statement getTargetStatement() throws SQLException;

    /**
     * The SQL of the statement being run: set by each execute call, or at prepare time.
     */
    String getTargetSql() throws SQLException;

    ITxcConnection getTxcConnection() throws SQLException;

    /**
     * Milliseconds since this statement was created; used in log lines.
     */
    long getRtFromStart() throws SQLException;
}
