/*
 * Runs INSERT, UPDATE and DELETE statements under global transaction control. execute first lets
 * listed tables bypass everything and invokes them directly. Other tables go to executeWithRetry
 * when autocommit is on, which opens, commits and retries its own local transaction. With
 * autocommit off they go to executeWithBranch, which works inside the caller's transaction. Both
 * paths capture a before image, run the statement, usually capture an after image, and build a
 * lock key. That key comes from the before image for DELETE and from the after image otherwise.
 * The branch path stores the key in the runtime context, while the retry path registers it before
 * committing.
 */
package com.taobao.txc.resourcemanager.statement;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxIdUtil;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.stat.StatClock;
import com.taobao.txc.common.util.text.NameListUtil;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.struct.SQLType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.sql.DmlParser;
import com.taobao.txc.parser.visitor.sql.StatementParser;
import com.taobao.txc.resourcemanager.executor.TransactionTimeoutRetry;
import com.taobao.txc.resourcemanager.executor.TxcStatementExecutor;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;
import org.apache.commons.lang.exception.ExceptionUtils;

public class StatementExecutor<T> extends TxcStatementExecutor<T> {

    private static final LoggerWrap logger = LoggerInit.logger;

	public StatementExecutor(TxcConnection txcConnection, TxcStatement txcStatement,
			Invoker<T> statementImpl, StatementParser sqlVisitor) {
        super(txcConnection, txcStatement, statementImpl, sqlVisitor);
	}

    /**
     * 按分支事务方式执行
     */
    public T executeWithBranch(Object... args) throws SQLException {

        StatementParser sqlVisitor = getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

        Invoker<T> statementImpl = getStatementImpl();

        // Only the type of this default result matters below: an Integer, together with a
        // DmlParser, enables the resolved before image, commit-on-success and hot-data handling.
        Object arg1 = statementImpl.getDefaultResult(0);

        String sql = null;
        Statement stmt = txcStmt.getStatement();
        TxcRuntimeContext runtimeContext = conn.getRuntimeContext();

        // Clearing both images keeps rows from a previous run of this parser out of the new key.
        sqlVisitor.getFrontImage().clean();
        sqlVisitor.getRearImage().clean();

        if (logger.isTimingEnabled()) {
            StatClock.getInstance().currentTime();
        }

        TxcTable gtable = null;
        // Any type other than INSERT, UPDATE or DELETE throws here, before the statement runs.
        SQLType sqlType = sqlVisitor.getTableMeta().getSqlType();
        if (sqlType == SQLType.INSERT || sqlType == SQLType.UPDATE || sqlType == SQLType.DELETE) {
            if (arg1 instanceof Integer && sqlVisitor instanceof DmlParser) {
                // The Integer/DmlParser case resolves the before image through the DmlParser with
                // true; every other case uses the generic fetchBeforeImage.
                gtable = ((DmlParser) sqlVisitor).resolveBeforeImage(txcStmt, true);
            } else {
                gtable = sqlVisitor.fetchBeforeImage(txcStmt);
            }
        } else {
            throw new SQLException("unsupported sqltype:" + sqlType.getName());
        }
        if (logger.isTimingEnabled()) {
            runtimeContext.setStartTime(StatClock.getInstance().currentTime());
        }
        boolean commitOnSuccess = false;
        if (arg1 instanceof Integer && sqlVisitor instanceof DmlParser) {
            commitOnSuccess = ((DmlParser) sqlVisitor).isCommitOnSuccess();
            // In commit-on-success mode the branch is registered with the xid, and the txId is
            // replaced by one derived from the branch id. The log type is set to common, and any
            // pending locks are flushed before the branch is reported as successful.
            if (commitOnSuccess) {
                // the branch is registered and reported before the statement itself runs
                logger.info("COMMIT_ON_SUCCESS_BRANCH ON :" + runtimeContext.getBranchId());
                runtimeContext.setParser(sqlVisitor);
                this.getExecutorContext().registerBranch(runtimeContext.getXid());
                logger.info("COMMIT_ON_SUCCESS_BRANCH:" + runtimeContext.getTxId() + "/" + runtimeContext.getBranchId() + " is registered");
                runtimeContext.setTxId(TxIdUtil.toTxId(runtimeContext.getBranchId()));
                runtimeContext.setLogType(LogType.COMMON_LOG.getCode());

                // Flushing happens only when the runtime context holds at least one lock.
                if (runtimeContext.getLocks().size() > 0) {
                    com.taobao.txc.resourcemanager.executor.BranchLockFlusher.flush(this.getExecutorContext(), runtimeContext);
                }
                logger.info(String.format("[%d:%d] COMMIT_ON_SUCCESS_BRANCH rt cost %d ms",
                        TxcContext.getGlobalTxId(), runtimeContext.getTxId(), runtimeContext.getRtCost()));
                this.getExecutorContext().reportBranch(true);
                logger.info("COMMIT_ON_SUCCESS_BRANCH:" + runtimeContext.getTxId() + "/" + runtimeContext.getBranchId() + " is reported");
            }
        }

        T bRet = statementImpl.invoke(stmt, args);

        // Commit-on-success returns straight after the statement, with no after image and no lock
        // key or parser stored.
        if (commitOnSuccess) {
            return bRet;
        }

        boolean skipRear = false;

        if (bRet instanceof Integer && sqlVisitor instanceof DmlParser) {
            boolean hotDataResolved = ((DmlParser) sqlVisitor).isHotDataResolved();
            if (logger.isDebugEnabled()) {
                logger.debug("hotDataResolved: " + hotDataResolved + " bRet: " + bRet);
            }
            if (hotDataResolved) {
                // Hot-data example: a count of 0 clears the front image and leaves skipRear false.
                // A count of 1 skips the after image. A count of 2 or more throws TxcException.
                int affectRowCount = (bRet == null) ? 0 : (Integer) bRet;
                if (affectRowCount > 1) {
                    throw new com.taobao.txc.common.exception.TxcException("Should Never Happen. affectRowCount(" + affectRowCount + ") for hot data.");
                } else if (affectRowCount < 1) {
                    sqlVisitor.getFrontImage().clean();
                    if (logger.isDebugEnabled()) {
                        logger.debug("FrontImage is cleaned");
                    }
                } else {
                    skipRear = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("RearImage Ignore For Resovled Hot Data");
                    }
                }
            }
        }

        // An UPDATE or DELETE whose before image has no rows matched nothing, so no after image is
        // read and the key stays null. For these types gtable must be non-null here.
        if (!skipRear && (sqlType == SQLType.UPDATE || sqlType == SQLType.DELETE)
                && gtable.getRowCount() == 0) {
            skipRear = true;
        }

        if (!skipRear) {
            if (logger.isTimingEnabled()) {
                runtimeContext.setFetchStart(StatClock.getInstance().currentTime());
            }
            TxcTable ptableEnd = sqlVisitor.fetchAfterImage(txcStmt);
            if (logger.isTimingEnabled()) {
                runtimeContext.setFetchEnd(StatClock.getInstance().currentTime());
            }

            // DELETE takes its key from the before image because the deleted rows cannot be read
            // afterwards.
            if (sqlType == SQLType.DELETE) {
                if (gtable != null) {
                    sql = conn.buildLockKey(gtable);
                }
            } else {
                if (ptableEnd != null) {
                    sql = conn.buildLockKey(ptableEnd);
                }
            }
        }

        // Stored even when null, which replaces any key left from an earlier statement.
        runtimeContext.setLockKey(sql);
        runtimeContext.setParser(sqlVisitor);
        return bRet;
    }


    /**
     * 按全局事务方式执行
     */
    @SneakyThrows
    public T executeWithRetry(Object... args) {
        StatementParser sqlVisitor = getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

        Invoker<T> statementImpl = getStatementImpl();
        statementImpl.getDefaultResult(0);

        // A fresh retry controller per call, so backoff never carries over between statements.
        TransactionTimeoutRetry retry = new TransactionTimeoutRetry();
        Connection realDsConn = conn.getRawConnection();
        Statement stmt = txcStmt.getStatement();
        TxcRuntimeContext runtimeContext = conn.getRuntimeContext();
        try {
            do {
                T bRet;
                try {
                    // Set on each attempt so the images, the statement and the key registration
                    // share one local transaction.
                    conn.setAutoCommit(false);
                    sqlVisitor.getFrontImage().clean();
                    sqlVisitor.getRearImage().clean();

                    if (logger.isTimingEnabled()) {
                        // The timing fields are reset so a retried attempt does not report times
                        // from the failed one.
                        runtimeContext.setStartTime(0L);
                        runtimeContext.setFetchStart(0L);
                        runtimeContext.setFetchEnd(0L);
                        StatClock.getInstance().currentTime();
                    }
                    String sql = null;
                    TxcTable gtable = null;
                    TxcTable ptableEnd = null;

                    SQLType sqlType = sqlVisitor.getTableMeta().getSqlType();
                    if (sqlType == SQLType.INSERT || sqlType == SQLType.UPDATE
                            || sqlType == SQLType.DELETE) {
                        // Unlike the branch path, there is no resolved before image,
                        // commit-on-success or hot-data handling here.
                        gtable = sqlVisitor.fetchBeforeImage(txcStmt);
                    } else {
                        throw new SQLException("unsupported sqltype:" + sqlType.getName());
                    }
                    if (logger.isTimingEnabled()) {
                        runtimeContext.setStartTime(StatClock.getInstance().currentTime());
                    }
                    bRet = statementImpl.invoke(stmt, args);

                    // 如果返回结果中gtable为空, 说明这条update或delete语句, 没有修改任何记录, 那么将不会构造Rear Image
                    if ((sqlType != SQLType.UPDATE && sqlType != SQLType.DELETE)
                            || gtable.getRowCount() != 0) {
                        if (logger.isTimingEnabled()) {
                            runtimeContext.setFetchStart(StatClock.getInstance().currentTime());
                        }
                        ptableEnd = sqlVisitor.fetchAfterImage(txcStmt);
                        if (logger.isTimingEnabled()) {
                            runtimeContext.setFetchEnd(StatClock.getInstance().currentTime());
                        }

                        if (sqlType == SQLType.DELETE) {
                            if (gtable != null) {
                                sql = conn.buildLockKey(gtable);
                            }
                        } else {
                            if (ptableEnd != null) {
                                sql = conn.buildLockKey(ptableEnd);
                            }
                        }
                        // Registered inside the attempt, so a conflict raised from here is retried
                        // like one from the statement itself.
                        conn.registerLockKey(sql);
                    }
                } catch (com.taobao.txc.common.exception.LockConflictException e) {
                    // Rolls back the raw connection to drop this attempt's changes before backing
                    // off and repeating.
                    realDsConn.rollback();
                    retry.backoffOrThrow(e);
                    continue;
                }
                // The parser is stored only after an attempt succeeds, just before the commit.
                runtimeContext.setParser(sqlVisitor);
                conn.commit();
                return bRet;
            } while (true);
        } catch (Throwable e) {
            // This handler also catches failures thrown by backoffOrThrow, since that call sits
            // inside this outer try. Each failure is rolled back, logged with its full stack trace
            // and wrapped.
            conn.rollback();
            logger.error("null", ExceptionUtils.getFullStackTrace(e));
            throw new SQLException(e);
        } finally {
            // Always restores autocommit to true; execute takes this path only when autocommit was
            // on.
            conn.setAutoCommit(true);
        }
    }

    @Override
    public T execute(Object... args) throws SQLException {

        String tableName = this.getSqlVisitor().getTableMeta().getTableName();
    	// With no skipTables, a built-in list applies, matched case-insensitively: "sequence",
    	// "sequence_opt", or any name starting "sequence_opt_mem_". For example
    	// "SEQUENCE_OPT_MEM_7" lowercases to a match, so it runs directly with no images or locks.
    	if(null == skipTables) {
    		if("sequence".compareToIgnoreCase(tableName) == 0
                    || "sequence_opt".compareToIgnoreCase(tableName) == 0
                    || tableName.toLowerCase().startsWith("sequence_opt_mem_"))
    	        return getStatementImpl().invoke(this.getStatementContext().getStatement(), args);
    	}else {
    		// Once skipTables is set, the built-in names no longer apply; only
    		// NameListUtil.contains on the lowercased name and list decides.
    		if(NameListUtil.contains(tableName.toLowerCase(), skipTables.toLowerCase()) ) {
    			return getStatementImpl().invoke(this.getStatementContext().getStatement(), args);
    		}
    	}

        // With autocommit on, this call owns a local transaction and can retry it; with autocommit
        // off, it joins the caller's transaction as a branch.
        if (getExecutorContext().getAutoCommit()) {
            return executeWithRetry(args);
        } else {
            return executeWithBranch(args);
        }
    }
}
