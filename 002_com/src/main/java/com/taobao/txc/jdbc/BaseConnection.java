/*
 * Wraps a driver connection so it can take part in a distributed transaction tracked by
 * TxcContext. Every statement factory returns a wrapper built around the target's statement and
 * this connection, and prepared and callable statements also get the SQL text. When a global
 * transaction is active, commit first does the branch bookkeeping held in the inherited runtime
 * context: write-key registration, server address, status and undo log. It then commits locally
 * and reports the branch outcome, while rollback reports a failed branch after the local rollback.
 * Commit, rollback and close each clear the runtime context field in a finally block. Most other
 * methods delegate straight to the target, and five JDBC 4.1 methods throw TxcUnSupportException.
 */
package com.taobao.txc.jdbc;

import com.taobao.txc.branch.exec.UndoLogManager;
import com.taobao.txc.exception.LoggingStatement;
import com.taobao.txc.exception.QuietPreparedStatement;
import com.taobao.txc.exception.SafeCallableStatement;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.XidUtil;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.parser.api.TxcDataSource;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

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

/**
 * Abstract base; targetConnection, the runtimeContext field, getRuntimeContext, registerWriteKeys
 * and reportBranchStatus all come from ConnectionBase, since none is declared here.
 */
public abstract class BaseConnection extends ConnectionBase {
    private static final LoggerWrap logger = LoggerInit.logger;

    public BaseConnection(Connection targetConnection, TxcDataSource dsProxy) {
        super(targetConnection, dsProxy);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // The early return skips the driver call when the mode already matches. Under JDBC,
        // switching auto-commit on during an open transaction commits it, so only a real change
        // should reach the target.
        if (autoCommit == this.getAutoCommit()) {
            return;
        }
        this.targetConnection.setAutoCommit(autoCommit);
    }

    @Override
    public void commit() throws SQLException {
        try {
            // Bookkeeping happens before the local commit. A context without a branch id first has
            // its write keys registered, then the server address is taken from the xid and the
            // status set to the common-log code.
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext runtimeContext = this.getRuntimeContext();
                if (!runtimeContext.hasBranchId()) {
                    registerWriteKeys(runtimeContext.getWriteKeys());
                }
                runtimeContext.setServer(XidUtil.getServerAddress(runtimeContext.getXid()));
                runtimeContext.setStatus(LogType.COMMON_LOG.getCode());
                // An undo log is written only when the branch recorded rollback information. It is
                // passed this connection and runs before the target commit, so an exception here
                // leaves the local transaction uncommitted.
                if (runtimeContext.getRollbackInfos().size() > 0) {
                    UndoLogManager.insertUndoLog(this, runtimeContext);
                }
                // The log line uses the numeric transaction id extracted from the xid, while
                // rollback logs the whole xid string.
                logger.info(String.format("branch commit %d:%d rt cost %d ms",
                        XidUtil.getTransactionId(runtimeContext.getXid()),
                        runtimeContext.getBranchId(), runtimeContext.getElapsedTime()));
            }
            // The driver commit runs only after the undo log step, so undo rows written through
            // this connection can land in the same local commit as the business changes.
            this.targetConnection.commit();
            // Success is reported only when a branch id exists. Any Throwable from reporting is
            // swallowed, so a completed local commit never surfaces as a failure.
            if (TxcContext.inTxcTransaction()) {
                try {
                    if (this.getRuntimeContext().hasBranchId()) {
                        reportBranchStatus(true);
                    }
                } catch (Throwable ignore) {
                }
            }
        } catch (SQLException e) {
            // Only SQLException reaches this handler, from any step above. The branch is reported
            // as failed when it has an id, a reporting error is ignored, and the original
            // exception is rethrown.
            if (TxcContext.inTxcTransaction()) {
                try {
                    if (this.getRuntimeContext().hasBranchId()) {
                        reportBranchStatus(false);
                    }
                } catch (Throwable ignore) {
                }
            }
            throw e;
        } finally {
            // Clears the inherited context field whether commit succeeded or threw, so this
            // connection no longer holds the finished branch's context.
            runtimeContext = null;
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            // The local rollback runs first; if it throws, nothing is reported or logged, but the
            // context field is still cleared.
            this.targetConnection.rollback();
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext runtimeContext = this.getRuntimeContext();
                // Failure is reported only for a branch with an id. Unlike in commit, an exception
                // from reporting is not caught and propagates after the local rollback has already
                // happened.
                if (runtimeContext.hasBranchId()) {
                    reportBranchStatus(false);
                }
                logger.info(String.format("branch rollback %s:%d rt cost %d ms",
                        runtimeContext.getXid(), runtimeContext.getBranchId(),
                        runtimeContext.getElapsedTime()));
            }
        } finally {
            runtimeContext = null;
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Savepoint rollback touches only the target; the runtime context and branch status are
        // left as they are.
        this.targetConnection.rollback(savepoint);
    }

    @Override
    public Statement createStatement() throws SQLException {
        Statement statement;
        statement = targetConnection.createStatement();
        // Each createStatement variant wraps the driver statement in a LoggingStatement bound to
        // this connection; the result-set options pass to the driver unchanged.
        return new LoggingStatement(statement, this);
    }

    @Override
    public Statement createStatement(int resultSetType,
                                     int resultSetConcurrency) throws SQLException {
        Statement targetStatement = this.targetConnection.createStatement(
                resultSetType, resultSetConcurrency);
        return new LoggingStatement(targetStatement, this);
    }

    @Override
    public Statement createStatement(int resultSetType,
                                     int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {
        Statement targetStatement = this.targetConnection.createStatement(
                resultSetType, resultSetConcurrency, resultSetHoldability);
        return new LoggingStatement(targetStatement, this);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements receive the SQL text alongside this connection, for all three
        // prepareCall variants.
        return new SafeCallableStatement(this.targetConnection.prepareCall(sql), this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
                                         int resultSetConcurrency) throws SQLException {
        return new SafeCallableStatement(this.targetConnection.prepareCall(
                sql, resultSetType, resultSetConcurrency), this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
                                         int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        return new SafeCallableStatement(this.targetConnection.prepareCall(
                sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // All six prepareStatement variants wrap the driver's prepared statement in a
        // QuietPreparedStatement with this connection and the SQL text. Key-generation, column and
        // result-set options go to the driver unchanged.
        return new QuietPreparedStatement(
                this.targetConnection.prepareStatement(sql), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
                                              int autoGeneratedKeys) throws SQLException {
        return new QuietPreparedStatement(this.targetConnection
                .prepareStatement(sql, autoGeneratedKeys), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        return new QuietPreparedStatement(this.targetConnection
                .prepareStatement(sql, columnIndexes), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        return new QuietPreparedStatement(this.targetConnection
                .prepareStatement(sql, columnNames), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
                                              int resultSetType, int resultSetConcurrency) throws SQLException {
        return new QuietPreparedStatement(this.targetConnection
                .prepareStatement(sql, resultSetType, resultSetConcurrency), this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
                                              int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        return new QuietPreparedStatement(this.targetConnection
                .prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, sql);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Wrapper queries are answered by the target connection, not checked against this
        // wrapper's own type.
        return this.targetConnection.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.targetConnection.unwrap(iface);
    }

    @Override
    public void clearWarnings() throws SQLException {
        this.targetConnection.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        try {
            // The context field is cleared even if closing the driver connection throws.
            this.targetConnection.close();
        } finally {
            runtimeContext = null;
        }
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        return this.targetConnection.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return this.targetConnection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return this.targetConnection.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return this.targetConnection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return this.targetConnection.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        return this.targetConnection.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // setAutoCommit relies on this read of the target to detect a no-op change.
        return this.targetConnection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return this.targetConnection.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return this.targetConnection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return this.targetConnection.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return this.targetConnection.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return this.targetConnection.getMetaData();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return this.targetConnection.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return this.targetConnection.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return this.targetConnection.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return this.targetConnection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return this.targetConnection.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return this.targetConnection.isValid(timeout);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return this.targetConnection.nativeSQL(sql);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        this.targetConnection.releaseSavepoint(savepoint);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        this.targetConnection.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
        this.targetConnection.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
        this.targetConnection.setClientInfo(name, value);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        this.targetConnection.setHoldability(holdability);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        this.targetConnection.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoint creation and release go straight to the target and do not touch the runtime
        // context.
        return this.targetConnection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return this.targetConnection.setSavepoint(name);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        this.targetConnection.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        this.targetConnection.setTypeMap(map);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // setSchema, getSchema, abort and both network-timeout methods are unsupported. They
        // always throw TxcUnSupportException instead of reaching the target.
        throw new TxcUnSupportException();
    }

    @Override
    public String getSchema() throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new TxcUnSupportException();
    }
}
