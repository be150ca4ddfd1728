/*
 * Wraps a JDBC Connection, held in the inherited connection field, so that commit and rollback
 * inside a distributed transaction also drive the branch. Commit registers the branch if needed
 * and writes the collected undo logs through UndoLogManager before the local commit, then reports
 * the outcome. Rollback rolls back locally and reports the branch as failed. Both clear the
 * inherited runtimeContext field when they finish. Statement factories wrap the driver's
 * statements with this wrapper, most other JDBC methods forward straight to the underlying
 * connection, and a few throw TxcUnSupportException.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.analyze.Analyzer;
import com.taobao.txc.common.KeyUtil;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.resourcemanager.jdbc.api.TxcDataSource;
import com.taobao.txc.resourcemanager.statement2.CallableStatementWrapper;
import com.taobao.txc.resourcemanager.statement2.ExceptionReportingStatement;
import com.taobao.txc.resourcemanager.statement2.SafeStatement;
import com.taobao.txc.resourcemanager.executor.UndoLogManager;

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
 * The connection and runtimeContext fields and getRuntimeContext, registBranchWithRetry and
 * reportBranchStatus are not declared here and are used as inherited from BaseTxcStatement.
 */
public abstract  class ConnectionBase extends BaseTxcStatement {
	private final static LoggerWrap logger3 = LoggerInit.logger;
	
	/**
	 * Hands both arguments to BaseTxcStatement; this class keeps no state of its own beyond the
	 * logger.
	 */
	public ConnectionBase(Connection conn, TxcDataSource txcDB) {
        super(conn, txcDB);
    }

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Skips the driver call and the debug log when the mode is unchanged; for example,
        // setAutoCommit(false) while already false returns at once.
        if (autoCommit == getAutoCommit()) {
            //already in the mode
            return;
        }
        if (logger3.isDebugEnabled2()) {
            logger3.debug(String.format("[%d] [%s] [%s] [set autocommit = %B]", TxcContext.getTransactionId(),
                    UndoLogManager.getConnectionInfo(this), UndoLogManager.getDbKey(this), autoCommit));
        }
        connection.setAutoCommit(autoCommit);
	}

    @Override
    public void commit() throws SQLException {
		// Set only after connection.commit() returns, so the catch block knows whether a local
		// rollback is still possible and which status to report.
		boolean committed = false;
		// The result is discarded here; the later elapsedMillis calls supply the values in the
		// branch-end analyze records.
		if (logger3.isAnalyzeEnabled()){
			Analyzer.getInstance().elapsedMillis();
		}
        try {
            // Outside a distributed transaction this block is skipped and commit is a plain local
            // commit.
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext context = getRuntimeContext();
                // A branch not yet registered by an earlier statement is registered now, before
                // any undo log is written, so a registration failure ends in the catch block and a
                // local rollback.
                if(!context.isBranchRegistered()) {
                    registBranchWithRetry(context.getBranchRegisterInfo());
                }
                // An undo log that was already flushed is not written again; only an info line is
                // logged.
                if(context.isUndoLogFlushed()) {
                    logger3.info("undo log already flushed before commit " + context.getBranchId()
                            + "/" + context.getXid());
                }else {
	                // The timestamp derived from the xid and the COMMON_LOG type are put on the
	                // context before the insert that reads it.
	                long ts = KeyUtil.timestampOf(context.getXid());
	                context.setTimestamp(ts);
	                context.setLogType(LogType.COMMON_LOG.getValue());
	                // With no collected undo entries nothing is inserted, but the local commit
	                // still happens.
	                if(context.getUndoLogs().size() > 0) {
	                    // Given this wrapper and called before connection.commit(), so whatever it
	                    // writes through the connection is part of the commit below.
	                    UndoLogManager.insertUndoLog(this, context);
	                }
	                logger3.info(String.format("[%d:%d] branch commit rt cost %d ms", TxcContext.getTransactionId(),
	                        context.getBranchId(), context.getRtCost()));
	                logger3.info(String.format("[%d] [%s] [%s] [commit()]", TxcContext.getTransactionId(),
	                        UndoLogManager.getConnectionInfo(this), UndoLogManager.getDbKey(this)));
                }
            }
            connection.commit();
            committed = true;
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext context = getRuntimeContext();
                // Status is reported only for a registered branch; a failed report is swallowed
                // after an analyze record with result 0, so a successful local commit is never
                // turned into an exception.
                if(context.isBranchRegistered()) {
                    try {
                        reportBranchStatus(true);
                        if (logger3.isAnalyzeEnabled()){
                			logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "commit1", "1", "1", Analyzer.getInstance().elapsedMillis(), "", "");
                		}
                    }catch (Throwable t) {
                        if (logger3.isAnalyzeEnabled()){
                    		logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "commit1", "1", "0", Analyzer.getInstance().elapsedMillis(), "", t.getMessage());
                    	}
                    }
                }
            }
        }catch (Throwable t) {
            // A failure before the local commit finished rolls the local transaction back; a
            // failure after it leaves the data committed.
            if(!committed) {
                connection.rollback();
            }
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext context = getRuntimeContext();
                if(context.isBranchRegistered()) {
                    try {
                        // Reports true when only the post-commit steps failed and false otherwise,
                        // so the report matches the real local outcome.
                        reportBranchStatus(committed);
                        if (logger3.isAnalyzeEnabled()){
                			if (committed) {
								logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "commit1", "1", "1", Analyzer.getInstance().elapsedMillis(), "", "");
							}else {
								logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "rollback", "1", "1", Analyzer.getInstance().elapsedMillis(), "", "");
							}
                		}
                    }catch (Throwable t1) {
                        if (committed) {
							logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "commit1", "1", "0", Analyzer.getInstance().elapsedMillis(), "", t1.getMessage());
						}else {
							logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "rollback", "1", "0", Analyzer.getInstance().elapsedMillis(), "", t1.getMessage());
						}
                    }
                }
            }
            // SQLExceptions are rethrown unchanged; any other Throwable is wrapped to fit the JDBC
            // signature.
            if(t instanceof SQLException) {
                throw (SQLException)t;
            }else {
                throw new SQLException(t);
            }
        }finally {
            // Runs on success and failure alike, so the next transaction on this connection does
            // not see the old context through this field.
            runtimeContext = null;
        }
    }

    @Override
    public void rollback() throws SQLException {
    	if (logger3.isAnalyzeEnabled()){
			Analyzer.getInstance().elapsedMillis();
		}
        try {
            // Unlike commit, this log line is written whether or not a distributed transaction is
            // active.
            logger3.info(String.format("[%d] [%s] [%s] [rollback()]", TxcContext.getTransactionId(),
                    UndoLogManager.getConnectionInfo(this), 
                    UndoLogManager.getDbKey(this)));
            // The local rollback comes first; the branch is reported as failed only after it
            // succeeds.
            connection.rollback();
            if (TxcContext.inTxcTransaction()) {
                TxcRuntimeContext context = getRuntimeContext();
                if(context.isBranchRegistered()) {
                	reportBranchStatus(false);
                    if (logger3.isAnalyzeEnabled()){
                		logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "rollback", "1", "1", Analyzer.getInstance().elapsedMillis(), "", "");
                	}
                }
                logger3.info(String.format("[%s:%d] branch rollback rt cost %d ms", TxcContext.getTransactionId(),
                    context.getBranchId(), context.getRtCost()));
            }
        }catch(SQLException e) {
        	// A failed local rollback is logged with result 0 for a registered branch and rethrown
        	// unchanged; no status report is sent in that case.
        	if (logger3.isAnalyzeEnabled()){
        		if(TxcContext.inTxcTransaction()) {
        			TxcRuntimeContext context = getRuntimeContext();
	        		if(context.isBranchRegistered()) {
	        			logger3.logAnalyze("tran.branch.end", TxcContext.getCurrentXid(), context.getBranchId(), "rollback", "1", "0", Analyzer.getInstance().elapsedMillis(), "", e.getMessage());
	        		}
        		}
        	}
        	throw e;
        }finally {
            // Cleared even when rollback throws.
            runtimeContext = null;
        }
        
    }
    
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		// Goes straight to the driver: no branch report is sent and runtimeContext is kept.
		connection.rollback(savepoint);
	}

    @Override
    public Statement createStatement() throws SQLException {
        // Plain statements are wrapped in SafeStatement, which is given this wrapper rather than
        // the raw connection; the overloads below do the same.
        Statement proxied = connection.createStatement();
        return new SafeStatement(proxied, this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement proxied = connection.createStatement(resultSetType, resultSetConcurrency);
        return new SafeStatement(proxied, this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Statement proxied = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        return new SafeStatement(proxied, this);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements keep their SQL text alongside the driver statement in
        // CallableStatementWrapper; every prepareCall overload does the same.
        CallableStatement target = connection.prepareCall(sql);
        return new CallableStatementWrapper(target, this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        CallableStatement target = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
        return new CallableStatementWrapper(target, this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        CallableStatement target = connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return new CallableStatementWrapper(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Prepared statements are wrapped in ExceptionReportingStatement together with their SQL;
        // every prepareStatement overload below does the same with its matching driver call.
        PreparedStatement target = connection.prepareStatement(sql);
        return new ExceptionReportingStatement(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement target = connection.prepareStatement(sql, autoGeneratedKeys);
        return new ExceptionReportingStatement(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement target = connection.prepareStatement(sql, columnIndexes);
        return new ExceptionReportingStatement(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        PreparedStatement target = connection.prepareStatement(sql, columnNames);
        return new ExceptionReportingStatement(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement target = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
        return new ExceptionReportingStatement(target, this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        PreparedStatement target = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return new ExceptionReportingStatement(target, this, sql);
    }

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Answered by the driver's connection alone, as is unwrap below.
		return connection.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return connection.unwrap(iface);
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// The finally clears runtimeContext even if the driver's close throws; closing writes no
		// undo log and sends no branch status.
		try{
			connection.close();
		}finally {
			this.runtimeContext = null;//清理运行时上下文
		}
	}
	
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// setAutoCommit relies on this to detect an unchanged mode.
		return connection.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return connection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return connection.isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	/**
	 * These JDBC methods are not forwarded; each call throws TxcUnSupportException.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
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
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new TxcUnSupportException();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new TxcUnSupportException();
	}
}
