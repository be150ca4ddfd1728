/*
 * Sits between the application and the driver connection conn, sharing conn and txcContext with
 * TxcResourceManagerHandler. commit, rollback and close each clear txcContext in a finally block,
 * so state gathered during one local transaction is gone before the next, even when the driver
 * call throws. Commit follows a fixed order: register the branch if needed, stamp server and
 * status, flush the undo records, log, commit locally, then report. Report failures are swallowed
 * so they never replace the real outcome. The plain getters and setters at the end forward to the
 * driver without the ExceptionHandler path.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.TxcResourceManagerHandler;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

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
 * The JDBC side of a TXC connection. Statements it creates are wrapped (TxcStatementWrapper,
 * TxcPreparedStatementWrapper, TxcCallableStatementWrapper) and given this connection, so their
 * SQL runs through the TXC executors. Inside a global transaction, commit registers the branch
 * with the write keys gathered by the statements, writes the undo log through this connection
 * before the local commit (so both commit together) and reports the branch status after it;
 * rollback rolls back locally and reports the branch as failed. Failures of these calls go through
 * ExceptionHandler. The undo log table access itself is left to the subclass.
 */
public abstract class TxcConnectionExceptionHandler extends TxcResourceManagerHandler {
    /**
     * Shared client logger, used here only for the branch commit and rollback timing lines.
     */
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Hands the driver connection and data source to TxcResourceManagerHandler; the conn and
     * txcContext fields used below come from there.
     */
    public TxcConnectionExceptionHandler(Connection conn, ITxcDataSource txcDataSource) {
        super(conn, txcDataSource);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            // An unchanged mode returns here; on the driver a change commits an open transaction.
            if (autoCommit == conn.getAutoCommit()) {
                return;
            }
            // Inside a global transaction open work goes through the branch commit first.
            if (autoCommit && TxcContext.inTxcTransaction() && txcContext != null) {
                // If commit() throws, the driver's setAutoCommit below is skipped, so the mode
                // stays unchanged. If it succeeds, txcContext is already null when the driver
                // switches mode. Turning auto-commit off never commits here.
                commit();
            }
            conn.setAutoCommit(autoCommit);
        } catch (Throwable e) {
            // Failures from the mode check, from commit() or from the driver all end here and are
            // rethrown. An SQLException keeps its identity.
            ExceptionHandler.handleException(this, e);
        }
    }

    @Override
    public void commit() throws SQLException {
        // Read once before the try, so the catch block decides from the same value whether to
        // report a failed branch.
        boolean inTxc = TxcContext.inTxcTransaction();
        try {
            if (inTxc) {
                TxcRuntimeContext context = getTxcRuntimeContext();
                if (!context.isRegistBranch()) {
                    // Registration happens only when the context says no branch is registered yet.
                    // In that case every write key gathered so far goes with it; an already
                    // registered branch skips this step.
                    registTrxBranchWithLocksRetry(context.getWriteKeys());
                }
                // Set before the flush, which receives this same context object.
                context.setServer(TxcXID.getServerAddress(context.getXid()));
                context.setStatus(LogType.COMMON_LOG.getValue());
                // Written through this connection before the local commit, so the undo rows
                // commit together with the business rows. No record, no row.
                if (context.getInforList().size() > 0) {
                    // An empty record list writes nothing, so a global transaction whose
                    // statements recorded nothing still commits locally.
                    TxcLogManager.flushUndoLog(this, context);
                }
                // Logged before conn.commit(), so this line appears even when the local commit
                // then fails.
                logger.info(String.format("[%d:%d] branch commit rt cost %d ms", TxcContext.getTransactionId(),
                        context.getBranchId(), context.getRT()));
            }
            // Also runs outside a global transaction, where commit is just the driver commit plus
            // clearing txcContext.
            conn.commit();
            // A failed report is only logged: the local commit already happened.
            if (inTxc) {
                try {
                    // The context is fetched again because the local context variable exists only
                    // inside the block above.
                    if (getTxcRuntimeContext().isRegistBranch()) {
                        reportBranchStatus(true);
                    }
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable e) {
            // A registered branch is reported as failed whatever broke: registration, flush or the
            // local commit. A failure to report after a successful commit is caught by the inner
            // block above, so it never reaches here and a committed branch is never reported
            // false.
            if (inTxc) {
                try {
                    if (getTxcRuntimeContext().isRegistBranch()) {
                        reportBranchStatus(false);
                    }
                } catch (Throwable ignore) {
                }
            }
            // Reached after the failure report, so the branch status is sent before the caller
            // sees the error.
            ExceptionHandler.handleException(this, e);
        } finally {
            // The next transaction on this connection starts with a new context.
            txcContext = null;
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            // The local rollback comes first. If it throws, the catch below has no branch report
            // and the error goes straight to the handler.
            conn.rollback();
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext context = getTxcRuntimeContext();
                // Only a registered branch is reported; the timing line is logged in both cases.
                if (context.isRegistBranch()) {
                    reportBranchStatus(false);
                }
                logger.info(String.format("[%d:%d] branch rollback rt cost %d ms", TxcContext.getTransactionId(),
                        context.getBranchId(), context.getRT()));
            }
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        } finally {
            // Cleared even when the rollback fails, as in commit and close.
            txcContext = null;
        }
    }

    /**
     * Goes to the driver only; the context and the branch are left as they are.
     */
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            // Failures still go through ExceptionHandler, like the other transaction calls.
            conn.rollback(savepoint);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            // Closing neither commits, rolls back nor reports the branch. It only drops the
            // context, even if the driver close throws.
            conn.close();
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        } finally {
            txcContext = null;
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        Statement ret = null;
        try {
            // handleException always throws, so ret is never returned as null: either a wrapper is
            // built or an exception leaves the method.
            ret = new TxcStatementWrapper(conn.createStatement(), this);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement ret = null;
        try {
            // Result set type and concurrency go only to the driver; the wrapper itself receives
            // nothing but the statement and this connection.
            ret = new TxcStatementWrapper(conn.createStatement(resultSetType, resultSetConcurrency), this);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        Statement ret = null;
        try {
            // Same pattern with holdability added; the wrapper is unaware of these options.
            ret = new TxcStatementWrapper(
                    conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement ret = null;
        try {
            // The SQL text is given to the wrapper too, because later execute calls on a prepared
            // statement carry no SQL arguments.
            ret = new TxcPreparedStatementWrapper(conn.prepareStatement(sql), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement ret = null;
        try {
            // The generated-keys flag goes only to the driver; the wrapper receives the same SQL
            // as in the plain variant.
            ret = new TxcPreparedStatementWrapper(conn.prepareStatement(sql, autoGeneratedKeys), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement ret = null;
        try {
            // Column indexes stay with the driver statement; the wrapper keeps only the SQL.
            ret = new TxcPreparedStatementWrapper(conn.prepareStatement(sql, columnIndexes), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        PreparedStatement ret = null;
        try {
            // Column names are handled like indexes: the driver gets them and the wrapper gets
            // only the SQL.
            ret = new TxcPreparedStatementWrapper(conn.prepareStatement(sql, columnNames), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        PreparedStatement ret = null;
        try {
            // Cursor options reach the driver alone; the wrapper is built exactly as in the plain
            // prepareStatement.
            ret = new TxcPreparedStatementWrapper(
                    conn.prepareStatement(sql, resultSetType, resultSetConcurrency), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        PreparedStatement ret = null;
        try {
            // Adds holdability to the driver call; the wrapper construction is unchanged.
            ret = new TxcPreparedStatementWrapper(
                    conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        CallableStatement ret = null;
        try {
            // Callable statements are wrapped too and given the SQL, so stored procedure calls
            // also pass through this connection.
            ret = new TxcCallableStatementWrapper(conn.prepareCall(sql), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        CallableStatement ret = null;
        try {
            // Result set options go to the driver's prepareCall only.
            ret = new TxcCallableStatementWrapper(conn.prepareCall(sql, resultSetType, resultSetConcurrency), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        CallableStatement ret = null;
        try {
            // Same as above with holdability; the wrapper takes the statement, this connection and
            // the SQL.
            ret = new TxcCallableStatementWrapper(
                    conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, sql);
        } catch (Throwable e) {
            ExceptionHandler.handleException(this, e);
        }
        return ret;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // An interface this object implements, such as ITxcConnection, returns this wrapper rather
        // than the driver object. Any other interface is asked of conn, so a driver-specific type
        // still resolves.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return conn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Same order as unwrap: this object's own types count first, then the driver is asked.
        return iface.isInstance(this) || conn.isWrapperFor(iface);
    }

    /*
     * The remaining calls go straight to the driver connection.
     */
    @Override
    public boolean getAutoCommit() throws SQLException {
        // Unlike the methods above, these skip ExceptionHandler, so their failures are neither
        // logged with the transaction nor wrapped.
        return conn.getAutoCommit();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return conn.isReadOnly();
    }

    @Override
    public boolean isValid(int p0) throws SQLException {
        return conn.isValid(p0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return conn.getHoldability();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return conn.getNetworkTimeout();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return conn.getTransactionIsolation();
    }

    @Override
    public String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    @Override
    public String getClientInfo(String p0) throws SQLException {
        return conn.getClientInfo(p0);
    }

    @Override
    public String getSchema() throws SQLException {
        return conn.getSchema();
    }

    @Override
    public String nativeSQL(String p0) throws SQLException {
        return conn.nativeSQL(p0);
    }

    @Override
    public Array createArrayOf(String p0, Object[] p1) throws SQLException {
        return conn.createArrayOf(p0, p1);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return conn.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return conn.createClob();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return conn.createNClob();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return conn.getWarnings();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return conn.createSQLXML();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints exist only on the driver; txcContext and the branch are not tied to them.
        return conn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String p0) throws SQLException {
        return conn.setSavepoint(p0);
    }

    @Override
    public Struct createStruct(String p0, Object[] p1) throws SQLException {
        return conn.createStruct(p0, p1);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return conn.getTypeMap();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return conn.getClientInfo();
    }

    @Override
    public void abort(Executor p0) throws SQLException {
        // Unlike close(), abort leaves txcContext as it is.
        conn.abort(p0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        conn.clearWarnings();
    }

    @Override
    public void releaseSavepoint(Savepoint p0) throws SQLException {
        conn.releaseSavepoint(p0);
    }

    @Override
    public void setCatalog(String p0) throws SQLException {
        conn.setCatalog(p0);
    }

    @Override
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
        // Declared with SQLClientInfoException, the narrower type that Connection.setClientInfo
        // throws.
        conn.setClientInfo(p0, p1);
    }

    @Override
    public void setClientInfo(Properties p0) throws SQLClientInfoException {
        conn.setClientInfo(p0);
    }

    @Override
    public void setHoldability(int p0) throws SQLException {
        conn.setHoldability(p0);
    }

    @Override
    public void setNetworkTimeout(Executor p0, int p1) throws SQLException {
        conn.setNetworkTimeout(p0, p1);
    }

    @Override
    public void setReadOnly(boolean p0) throws SQLException {
        // Read-only mode is set only on the driver; nothing in the commit path here checks it.
        conn.setReadOnly(p0);
    }

    @Override
    public void setSchema(String p0) throws SQLException {
        conn.setSchema(p0);
    }

    @Override
    public void setTransactionIsolation(int p0) throws SQLException {
        // Isolation is set only on the driver; commit and rollback above neither read nor restore
        // it.
        conn.setTransactionIsolation(p0);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
        // The map is passed to the driver as given.
        conn.setTypeMap(p0);
    }

}
