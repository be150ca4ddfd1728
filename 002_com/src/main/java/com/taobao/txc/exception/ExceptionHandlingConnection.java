/*
 * Wraps the JDBC Connection calls that BaseConnection hands on to the underlying connection, so
 * that a thrown SQLException is first shown to a shared SQL exception handler and then rethrown to
 * the caller. Each override calls the superclass method inside a try block and sends a caught
 * SQLException to handleException. That method passes it, with the target connection, to
 * SqlExceptionUtil and then throws it again. Because handleException never returns normally, the
 * defaults held in the local result variables are never returned on failure. The two setClientInfo
 * overrides are the only methods that skip this routing.
 */
package com.taobao.txc.exception;

import com.taobao.txc.jdbc.BaseConnection;
import com.taobao.txc.parser.api.TxcDataSource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class ExceptionHandlingConnection extends BaseConnection {

    /**
     * Both arguments go straight to BaseConnection; this class keeps no fields of its own.
     */
    public ExceptionHandlingConnection(Connection conn, TxcDataSource transcationDataSource) {
        super(conn, transcationDataSource);
    }

    // Passes the failure to the handler (its own errors are ignored), then always rethrows.
    @Override
    public SQLException handleException(Throwable e) throws SQLException {
        // The handler runs before anything is thrown, so it sees the failure before the caller
        // does. Any Throwable it raises, Errors included, is swallowed, so the caller always gets
        // the original failure and not one from the handler.
        try {
            SqlExceptionUtil.handle(getTargetConnection(), e);
        } catch (Throwable ignore) {}

        // A SQLException is rethrown unchanged, keeping its SQLState and vendor code; anything
        // else is wrapped with the message "Error" and the original as its cause. Both branches
        // throw, so the declared return value is never produced and callers ignore it.
        if (e instanceof SQLException) throw (SQLException) e;
        throw new SQLException("Error", e);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The null start value only satisfies the compiler: on failure handleException throws
        // before the return line, so a failed call never hands null back to the caller.
        Statement result = null;
        try {
            // Only SQLException is caught; a RuntimeException from the superclass skips the
            // handler and propagates as it is.
            result = super.createStatement();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement result = null;
        try {
            // The sql text is passed on unchanged; a prepare failure such as a syntax error
            // reported by the driver goes through handleException before reaching the caller.
            result = super.prepareStatement(sql);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        CallableStatement result = null;
        try {
            // Same pattern as prepareStatement, applied to stored-procedure calls.
            result = super.prepareCall(sql);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        String result = null;
        try {
            // The translated SQL from the superclass is returned as is; only the error path is
            // changed.
            result = super.nativeSQL(sql);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            // For void methods the catch block is the only extra step, and since handleException
            // always throws, no path silently drops the failure.
            super.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        boolean result = false;
        try {
            // The false start value is never seen by a caller on failure, because handleException
            // throws before the return line.
            result = super.getAutoCommit();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void commit() throws SQLException {
        try {
            // Commit and rollback failures go through the same handler as the statement and
            // metadata calls, so the handler also sees errors that end a transaction.
            super.commit();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            super.rollback();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            // A failure while closing is routed to the handler and rethrown as well, so callers
            // must still be ready for SQLException from close.
            super.close();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        boolean result = false;
        try {
            result = super.isClosed();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        DatabaseMetaData result = null;
        try {
            // Metadata objects from the superclass are returned unwrapped; calls made later on
            // them do not pass through this class.
            result = super.getMetaData();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            super.setReadOnly(readOnly);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        boolean result = false;
        try {
            result = super.isReadOnly();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        try {
            super.setCatalog(catalog);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        String result = null;
        try {
            result = super.getCatalog();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            super.setTransactionIsolation(level);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        // -1 is not one of the JDBC isolation constants, but it is never returned: a failure
        // leaves through handleException instead.
        int result = -1;
        try {
            result = super.getTransactionIsolation();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        SQLWarning result = null;
        try {
            // A null result here means the superclass reported no warnings, not a failure;
            // failures always throw.
            result = super.getWarnings();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            super.clearWarnings();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement result = null;
        try {
            result = super.createStatement(resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement result = null;
        try {
            result = super.prepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        CallableStatement result = null;
        try {
            result = super.prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        Map<String, Class<?>> result = null;
        try {
            // The type map returned by the superclass is handed back as is.
            result = super.getTypeMap();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        try {
            super.setTypeMap(map);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        try {
            super.setHoldability(holdability);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        // As with the isolation level, -1 is only a compiler default and never reaches the caller.
        int result = -1;
        try {
            result = super.getHoldability();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        Savepoint result = null;
        try {
            // The Savepoint object from the superclass is returned unchanged, so it can be passed
            // back to rollback or releaseSavepoint here.
            result = super.setSavepoint();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        Savepoint result = null;
        try {
            result = super.setSavepoint(name);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            // Rolling back to a savepoint uses the same wrapping as the plain rollback, so both
            // kinds of failure reach the handler.
            super.rollback(savepoint);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            super.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Statement result = null;
        try {
            // Same wrapping as the shorter createStatement overloads, with the holdability passed
            // through.
            result = super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleException(e);

        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        PreparedStatement result = null;
        try {
            result = super.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        CallableStatement result = null;
        try {
            result = super.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement result = null;
        try {
            // Each of the three generated-key overloads passes its extra argument through
            // unchanged and differs from the plain prepareStatement only in which superclass
            // method it calls.
            result = super.prepareStatement(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement result = null;
        try {
            result = super.prepareStatement(sql, columnIndexes);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        PreparedStatement result = null;
        try {
            result = super.prepareStatement(sql, columnNames);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Clob createClob() throws SQLException {
        Clob result = null;
        try {
            // The LOB and XML factory methods follow the same pattern: the created object is
            // returned as is, and a failure goes through the handler.
            result = super.createClob();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Blob createBlob() throws SQLException {
        Blob result = null;
        try {
            result = super.createBlob();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public NClob createNClob() throws SQLException {
        NClob result = null;
        try {
            result = super.createNClob();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        SQLXML result = null;
        try {
            result = super.createSQLXML();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        boolean result = false;
        try {
            // isValid reports an unusable connection by returning false, not by throwing; only an
            // SQLException from the superclass, such as the one JDBC requires for a negative
            // timeout, goes to the handler.
            result = super.isValid(timeout);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Called without the try block because handleException declares the broader SQLException,
        // which this method's SQLClientInfoException signature cannot throw. Client-info failures
        // therefore reach the caller without passing through the handler.
        super.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Like the single-property form, an exception here passes straight through to the caller.
        super.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        String result = null;
        try {
            // Unlike the setters, the client-info getters declare plain SQLException, so they can
            // use the usual handler wrapping.
            result = super.getClientInfo(name);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        Properties result = null;
        try {
            result = super.getClientInfo();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        Array result = null;
        try {
            // The typeName and element array are passed on unchanged; the Array is built by the
            // superclass.
            result = super.createArrayOf(typeName, elements);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        Struct result = null;
        try {
            result = super.createStruct(typeName, attributes);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        try {
            super.setSchema(schema);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public String getSchema() throws SQLException {
        String result = null;
        try {
            result = super.getSchema();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        try {
            // A failed abort is also shown to the handler before it is rethrown.
            super.abort(executor);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            super.setNetworkTimeout(executor, milliseconds);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        // -1 never reaches the caller; a zero from the superclass, which JDBC uses for no limit,
        // is returned unchanged.
        int result = -1;
        try {
            result = super.getNetworkTimeout();
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        T result = null;
        try {
            // JDBC has unwrap throw a SQLException when no object implements iface, so failed
            // lookups for unsupported interfaces also show up in the handler.
            result = super.unwrap(iface);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean result = false;
        try {
            // Any SQLException from this check is routed to the handler like the other calls; a
            // plain true or false is returned unchanged.
            result = super.isWrapperFor(iface);
        } catch (SQLException e) {
            handleException(e);
        }
        return result;
    }
}
