/*
 * Adapts a raw JDBC connection and its TxcDataSource to the branch protocol. It registers a
 * transaction branch with the branch manager, queries read locks, reports branch status and picks
 * the database type from the connection pool. A lazily built TxcRuntimeContext carries the current
 * xid and the branch id between calls, so registBranch has to run before reportBranchStatus for
 * the report to carry a real branch id. Registration failures pass through handleRegistError,
 * which turns lock-related TxcException messages into TxcLockConflictException.
 * registBranchWithRetry catches only that type and lets TransactionTimeoutRetry decide whether to
 * try again.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.XidUtil;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.sql.statement.StatementParser;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.AtResourceManager;
import com.taobao.txc.resourcemanager.BranchManager;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;
import com.taobao.txc.resourcemanager.executor.TransactionTimeoutRetry;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class BaseTxcStatement implements TxcConnection {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    protected final Connection connection;
    protected final TxcDataSource dataSourceHolder;
    /**
     * Created on first use by getRuntimeContext and then reused, so every later call on this
     * object shares the same xid and branch id.
     */
    protected TxcRuntimeContext runtimeContext = null;

    /**
     * A singleton manager shared with every other statement; all remote branch and lock calls go
     * through it.
     */
    private final BranchManager branchManager = AtResourceManager.getInstance();

    public BaseTxcStatement(Connection connection, TxcDataSource dataSource) {
        this.connection = connection;
        this.dataSourceHolder = dataSource;
    }

    @Override
    public TxcDataSource getDataSource() {
        return dataSourceHolder;
    }

    @Override
    public Connection getRawConnection() {
        return this.connection;
    }

    @Override
    public TxcRuntimeContext getRuntimeContext() {
        // The xid is read from TxcContext only when the context is first built, so a later change
        // to the current xid does not reach an existing context.
        if (runtimeContext == null) {
            runtimeContext = new TxcRuntimeContext();
            runtimeContext.setXid(TxcContext.getCurrentXid());
        }
        return runtimeContext;
    }

    @Override
    public String buildTableKey(TxcTable table) {
        // A table with no fields yields null, which recordReadLock treats as nothing to lock.
        if (table.getFieldCount() == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append(table.getTableName());
        buf.append(":");
        // A comma goes before every value but the first. For a table named orders with field
        // values 7 and 9, the key is orders:7,9.
        int first = 0;
        for (TxcField field : table.getFields()) {
            if (first != 0) {
                buf.append(",");
            } else {
                first = 1;
            }
            buf.append(field.getFieldValue());
        }
        return buf.toString();
    }

    /**
     * A null or empty key makes this a no-op. Errors are mapped by handleRegistError, so a lock
     * conflict surfaces as TxcLockConflictException.
     */
    @Override
    public void recordReadLock(TxcStatement statement, String tableKey, StatementParser parser) throws SQLException {
        if (tableKey == null || tableKey.isEmpty()) {
            return;
        }

        String xid = null;
        try {
            // The branch id sent to the manager is parsed out of the current xid, and the data
            // source's db key is sent as the user name.
            xid = TxcContext.getCurrentXid();
            long branchId = XidUtil.parseId(xid);
            String userName = getDataSource().getDbKey();
            branchManager.queryReadLocks(userName, branchId, tableKey);
        } 
        catch (Throwable tx) {
            // handleRegistError always throws, so the success log below runs only when the lock
            // query returned normally.
            handleRegistError(tx, tableKey);
        }
        logger.info(String.format("[%d] queryReadLocks ok [%s] [%s] [%s] [%s]",
                TxcContext.getTraceId(), parser.getSqlType().getTypeName(), tableKey, xid, statement.getSqlKey()));
    }

    @Override
    public TxcRuntimeContext registBranch(String tableKey) throws SQLException {
        // When no TXC transaction is active this throws a plain SQLException with no cause, and
        // tryRegistBranch then rethrows that same exception unchanged.
        checkTxcEnv();

        TxcRuntimeContext ctx = getRuntimeContext();
        try {
            long bid = 0;
            // A context that already holds a branch is not registered again, so repeated calls on
            // the same statement reuse the first branch id.
            if (!ctx.hasBranch()) {
                String userName = getDataSource().getDbKey();
                
                bid = branchManager.registerBranch(userName, tableKey, CommitMode.COMMIT_IN_PHASE1);
                
                ctx.setBranchId(bid);
            }
        } catch (Throwable t) {
            String msg = String.format("registTrxBranch error %s [%s], message:%s", ctx.getXid(), tableKey,
                    t.getMessage());
            if (tableKey == null) {
                logger.errorWithKey("", msg, t);
            }
            // The original failure is kept as the cause. handleRegistError inspects that cause,
            // which is how a TxcException from the manager is still recognised after this wrap.
            throw new SQLException(msg, t);
        } finally {
            // Runs on success and failure alike, so every attempt, including each retry, leaves a
            // log line with its cost.
            logger.info(String.format("[%d:%d] regist branch [%s], cost %d ms.",
                    TxcContext.getTraceId(), ctx.getBranchId(), tableKey, ctx.getCostMillis()));
        }
        return ctx;
    }

    /**
     * Passes failures through handleRegistError, so lock conflicts come out as
     * TxcLockConflictException, which the retry loop depends on.
     */
    @Override
    public TxcRuntimeContext tryRegistBranch(String tableKey) throws SQLException {
        TxcRuntimeContext ctx = null;
        try {
            ctx = registBranch(tableKey);
        } catch (Throwable tx) {
            handleRegistError(tx, tableKey);
        }
        return ctx;
    }

    @Override
    public TxcRuntimeContext registBranchWithRetry(String tableKey) throws SQLException {
        TransactionTimeoutRetry retryer = new TransactionTimeoutRetry();
        // A normal return from backoffOrThrow means another attempt. Any exception other than a
        // lock conflict, or one thrown by backoffOrThrow itself, leaves the loop.
        do {
            try {
                return tryRegistBranch(tableKey);
            } catch (TxcLockConflictException t) {
                retryer.backoffOrThrow(t);
            }
        } while (true);
    }

    @Override
    public void reportBranchStatus(boolean status) throws SQLException {
        checkTxcEnv();

        TxcRuntimeContext ctx = getRuntimeContext();

        try {
            String userName = getDataSource().getDbKey();
            // Sends the branch id that registBranch stored in the shared context; the last
            // argument is passed as null.
            branchManager.reportBranchStatus(ctx.getBranchId(), status, userName, null);
        } catch (Throwable t) {
            String msg = String.format("reportBranchStatus error %s:%d",
                    ctx.getXid(), ctx.getBranchId());
            logger.errorWithKey("", msg, t);
            throw new SQLException(msg, t);
        } finally {
            logger.info(String.format("[%d:%d] report %b, cost %d ms.",
                    TxcContext.getTraceId(), ctx.getBranchId(), status, ctx.getCostMillis()));
        }
    }

    private void checkTxcEnv() throws SQLException {
        if (!TxcContext.inTxcTransaction()) {
            throw new SQLException("should 'set txc env' first.");
        }
    }
    
    /**
     * Inspects the direct cause when there is one, otherwise the exception itself. A TxcException
     * whose message matches one of the listed lock texts becomes TxcLockConflictException. Anything
     * else is rethrown as an SQLException.
     */
    private void handleRegistError(Throwable tx, String tableKey) throws SQLException {
        // Read only for the conflict log lines below.
        final String xid = TxcContext.getCurrentXid();
        // Callers usually pass a wrapper, such as the SQLException built by registBranch, so the
        // direct cause is checked first.
        Throwable e = tx.getCause();
        if (e == null) {
            e = tx;
        }
        if (e != null && e instanceof TxcException) {
            TxcException txce = (TxcException)e;
            // A TxcException with no message cannot be matched against the lock texts. Its own
            // cause is surfaced instead: rethrown as is when it is an SQLException, wrapped
            // otherwise, or replaced by a generic SQLException when absent.
            if (txce.getMessage() == null) {
                Throwable cause = txce.getCause();
                logger.info("TxcException without message. Cause: " +  cause);
                if (cause == null) {
                    throw new SQLException("Unknown TxcException");
                } else if (cause instanceof SQLException) {
                    throw (SQLException)cause;
                } else {
                    throw new SQLException(cause);
                }
            } else if (txce.getMessage().contains("query lock")) {
                logger.info(String.format("[%d] Lock confict [%s] [%s]",
                        TxcContext.getTraceId(), tableKey, xid));
                throw new TxcLockConflictException(tx);
            } else if (txce.getMessage().contains("get local lock")) {
                logger.info(String.format("[%d] Lock confict [%s] [%s]",
                        TxcContext.getTraceId(), tableKey, xid));
                throw new TxcLockConflictException(tx);
            } else if (txce.getMessage().contains("cluster operation fail")) {
                logger.info(String.format("[%d] Lock confict cluster [%s] [%s]",
                        TxcContext.getTraceId(), tableKey, xid));
                throw new TxcLockConflictException(tx);
            }
        }
        logger.info("error message:", e.getMessage());
        // An SQLException is rethrown as the same object, so its SQL state and error code stay
        // intact.
        if (tx instanceof SQLException) {
            throw (SQLException)tx;
        }
        throw new SQLException(tx);
    }

	/**
	 * Maps the Druid pool's db type string to TxcDbType. Non-Druid data sources, unknown types and
	 * any error all fall back to MYSQL.
	 */
	@Override
	public TxcDbType getLockManager() {
		try {
			DataSource ds = dataSourceHolder.getRawDataSource();
			if (ds instanceof DruidDataSource) {
				DruidDataSource dds = (DruidDataSource) ds;
				String dsType = dds.getDbType();
				if("mysql".equals(dsType)) {
					return TxcDbType.MYSQL;
				} else if("oracle".equals(dsType)) {
					return TxcDbType.ORACLE;
				} else if("petadata".equalsIgnoreCase(dsType)) {
					return TxcDbType.PETADATA;
				} else if("oceanbase".equals(dsType)) {
					return TxcDbType.OCEANBASE;
				} else if("h2".equals(dsType)) {
					return TxcDbType.H2;
				} else if("postgresql".equals(dsType)) {
					return TxcDbType.POSTGRESQL;
				} else if("PostgreSQL".equalsIgnoreCase(this.getRawConnection().getMetaData().getDatabaseProductName())) {
					return TxcDbType.POSTGRESQL;
				}
			}
		} catch (Throwable t) {
			logger.error("getDsType error", t.getMessage());
		}
		return TxcDbType.MYSQL;
	}
	
}
