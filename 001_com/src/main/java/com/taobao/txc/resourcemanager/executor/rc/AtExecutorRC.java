/*
 * Intercepts INSERT, UPDATE and DELETE statements so each one leaves an undo log and lock keys in
 * the connection's runtime context. execute sends some tables straight to the database, then picks
 * a path by the connection's auto-commit flag. Both paths take a front image through the visitor,
 * run the statement, take a rear image, derive write keys from one of the images and add the
 * visitor as undo log. With auto-commit off, the keys go into the shared context, unless
 * commit-on-success registers, flushes and reports the branch before the statement runs. With
 * auto-commit on, a local transaction wraps the statement and branch registration, retrying on
 * lock conflicts before it commits.
 */
package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.visitor.api.ITxcUpdateVisitor;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.DefaultExecutor;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * AT default impl
 *
 */
public class AtExecutorRC<T> extends DefaultExecutor<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    public AtExecutorRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

	/**
	 * Runs inside a transaction the caller controls, so it commits nothing itself; outside
	 * commit-on-success it only leaves write keys and undo log in the runtime context.
	 */
	public T updateAutoCommitFalse(Object... args) throws SQLException {
        ITxcVisitor sqlVisitor = this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
        ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();

        // The placeholder result is used only for its runtime type: an Integer together with an
        // update visitor selects the update-visitor branches below, before the real execution
        // replaces it.
        T bRet = sqlExecutor.mockExecute(0);
 
        Statement statement = txcSt.getTargetStatement();
        TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
        boolean succ = true;
        
        // Both images are cleared first so that rows from an earlier run of the same visitor
        // cannot end up in this statement's undo log.
        sqlVisitor.getFrontImage().clear();
        sqlVisitor.getRearImage().clear();

        // The returned cost is discarded, so the next getLastCost call measures only the
        // front-image query.
        if (logger.isAnalyzeEnabled()) AnalyzeLogger.getInstance().getLastCost();

        String writeKeys = null;
        SqlType sqlType = sqlVisitor.getSQLExplain().getSqlType();
        
        // Only DML is handled here; any other type fails with SQLException before any query runs.
        if (sqlType != SqlType.INSERT && sqlType != SqlType.UPDATE && sqlType != SqlType.DELETE) {
            throw new SQLException("unsupported sqltype:" + sqlType.value());
        }
        TxcTable frontImage = null;
        
        // Update counts from an update visitor take the front image through the variant with a
        // true flag; every other case uses the plain visitor call.
        if(bRet instanceof Integer && sqlVisitor instanceof ITxcUpdateVisitor) {
        	frontImage = ((ITxcUpdateVisitor)sqlVisitor).executeAndGetFrontImage(txcSt, true);
        }else {
        	frontImage = sqlVisitor.executeAndGetFrontImage(txcSt);
        }

        if (logger.isAnalyzeEnabled()) {
            context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
        }
        
        boolean updateAndCommitOnSuccess = false;
        //commit ON SUCCESS
        if(bRet instanceof Integer && sqlVisitor instanceof ITxcUpdateVisitor) {
        	// With commit-on-success, all branch work happens before the statement runs: the undo
        	// log and keys go into the context, the branch is registered with retries, the undo
        	// log is flushed and success is reported.
        	updateAndCommitOnSuccess = ((ITxcUpdateVisitor)sqlVisitor).isCommitOnSuccess();
        	if(updateAndCommitOnSuccess) {
        		//设置分支锁key和undo log
        		logger.info("COMMIT_ON_SUCCESS_BRANCH ON :" + context.getXid() );
        		// The undo log is added before registration because registration reads its lock
        		// keys from context.getWriteKeys().
        		context.addUndoLog(sqlVisitor); 

        		//注册分支
        		this.getTxcConn().registTrxBranchWithLocksRetry(context.getWriteKeys());
        		
        		logger.info("COMMIT_ON_SUCCESS_BRANCH:" + context.getBranchId() + "/" + context.getXid()+" is registered");
        		
        		//更新server地址
        		context.setServer(TxcXID.getServerAddress(context.getXid()));

            	//发送undo
            	context.setStatus(LogType.COMMON_LOG.getValue());
                // The flush is skipped when no undo entries were collected.
                if (context.getInforList().size() > 0) {
                    TxcLogManager.flushUndoLog(getTxcConn(), context);
                }
                
                logger.info(String.format("[%d:%d] COMMIT_ON_SUCCESS_BRANCH rt cost %d ms",
                        TxcContext.getTransactionId(), context.getBranchId(), context.getRT()));
        		
                //上报
        		getTxcConn().reportBranchStatus(true);
            	logger.info("COMMIT_ON_SUCCESS_BRANCH:" + context.getBranchId() + "/" + context.getXid()+" is reported");
        	}
        }
        
        //execute
        bRet = sqlExecutor.execute(statement, args);

        //快速返回
        if(updateAndCommitOnSuccess) {
        	// The early return matters because the branch is already registered and reported, so
        	// no rear image, further write keys or second undo log may be added.
        	return bRet;
        }

        boolean rearImageNeeded = true;

        if (bRet instanceof Integer && sqlVisitor instanceof ITxcUpdateVisitor) {
        	// When hot data is resolved, at most one row may change. With 0 rows the front image
        	// is cleared and the rear-image step still runs. With 1 row the rear image is skipped.
        	// With 2 or more rows TxcException is thrown.
        	boolean hotDataResolved = ((ITxcUpdateVisitor) sqlVisitor).isHotDataResolved();
        	if (logger.isDebugEnabled()) logger.debug("hotDataResolved: " + hotDataResolved + " bRet: " + bRet);
        	if (hotDataResolved) {
        		// A null result counts as zero affected rows.
        		int affectRowCount = (bRet == null) ? 0 : (Integer)bRet;
        		if (affectRowCount > 1) {
        			throw new TxcException("Should Never Happen. affectRowCount(" + affectRowCount + ") for hot data.");
        		} else if (affectRowCount < 1) {
    				sqlVisitor.getFrontImage().clear();
    				if (logger.isDebugEnabled()) logger.debug("FrontImage is cleaned");
        		} else {
        			rearImageNeeded = false;
        			if (logger.isDebugEnabled()) logger.debug("RearImage Ignore For Resovled Hot Data");
        		}
        	} 
        } 
        if(rearImageNeeded) {
            // update/delete 未命中任何行时不需要 rear image
            if ((sqlType == SqlType.UPDATE || sqlType == SqlType.DELETE) && frontImage.linesNum() == 0) {
                succ = false;
            }

            if (succ) {
                if (logger.isAnalyzeEnabled()) {
                    context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
                }
                TxcTable rearImage = sqlVisitor.executeAndGetRearImage(txcSt);
                if (logger.isAnalyzeEnabled()) {
                    context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
                }
                // DELETE takes its keys from the front image, because the deleted rows have no
                // after-state. INSERT and UPDATE take theirs from the rear image.
                if (sqlType == SqlType.DELETE) {
                    if (frontImage != null) {
                        writeKeys = txcConn.getWriteKeys(frontImage);
                    }
                } else if (rearImage != null) {
                    writeKeys = txcConn.getWriteKeys(rearImage);
                }
            }
        }

        // This runs on every path except commit-on-success, even when writeKeys is still null
        // because nothing matched or the rear image was skipped.
        context.appendWriteKeys(writeKeys);
        context.addUndoLog(sqlVisitor); 

        return bRet;
    }


    /**
     * Turns one auto-committed statement into a local transaction, so the data change, branch
     * registration and undo log commit or roll back together.
     */
    public T updateAutoCommitTrue(Object... args) throws SQLException {
    	
    	ITxcVisitor sqlVisitor = this.getSqlVisitor();
    	ITxcConnection txcConn = this.getTxcConn();
    	ITxcStatement txcSt = this.getTxcSt();
    	ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
    	
    	T bRet = sqlExecutor.mockExecute(0);

        // 原子更新类型，如update，insert， delete 多次失败的重试过程
        SpinLockHelper sh = new SpinLockHelper();

        Connection conn = txcConn.getTargetConnection();
        Statement statement = txcSt.getTargetStatement();

        TxcRuntimeContext context = txcConn.getTxcRuntimeContext();

        boolean succ = true;

        try {
            // Each pass redoes the images, the statement and the registration. Only
            // TxcLockConflictException leads to a retry. Any other Throwable leaves the loop and
            // reaches the outer catch.
            while (true) {
                try {
                    // Auto-commit is switched off on every pass, so the statement and the
                    // registration stay uncommitted until the final commit.
                    txcConn.setAutoCommit(false);
                    sqlVisitor.getFrontImage().clear();
                    sqlVisitor.getRearImage().clear();

                    if (logger.isAnalyzeEnabled()) {
                        // Per-attempt costs are reset so that a retry reports its own times and
                        // not those of an earlier attempt.
                        context.setFrontImageCost(0L).setSqlCost(0L).setRearImageCost(0L);
                        AnalyzeLogger.getInstance().getLastCost();
                    }

                    String writeKeys = null;
                    SqlType sqlType = sqlVisitor.getSQLExplain().getSqlType();
                    
                    if (sqlType != SqlType.INSERT && sqlType != SqlType.UPDATE && sqlType != SqlType.DELETE) {
                        throw new SQLException("unsupported sqltype:" + sqlType.value());
                    }
                    
                    TxcTable frontImage = sqlVisitor.executeAndGetFrontImage(txcSt);

                    if (logger.isAnalyzeEnabled()) {
                        context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
                    }
                    
                    bRet = sqlExecutor.execute(statement, args);

                    // update/delete 未命中任何行时不需要 rear image，也不注册分支
                    if (((sqlType == SqlType.UPDATE || sqlType == SqlType.DELETE) && frontImage.linesNum() == 0)) {
                        succ = false;
                    }

                    if (succ) {
                        if (logger.isAnalyzeEnabled()) {
                            context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
                        }
                        TxcTable rearImage = sqlVisitor.executeAndGetRearImage(txcSt);
                        
                        if (logger.isAnalyzeEnabled()) {
                            context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
                        }
                        if (sqlType == SqlType.DELETE) {
                            if (frontImage != null) {
                                writeKeys = txcConn.getWriteKeys(frontImage);
                            }
                        } else {
                            if (rearImage != null) {
                                writeKeys = txcConn.getWriteKeys(rearImage);
                            }
                        }

                        // Registering the branch with its write keys is where
                        // TxcLockConflictException can arise, which triggers the retry.
                        txcConn.registTrxBranchWithLocks(writeKeys);
                    }
                } catch (TxcLockConflictException e) {
                    // Rolling back the target connection undoes this attempt's statement, so the
                    // next pass takes its images from the data as it was before.
                    conn.rollback();
                    sh.sleep(e);//仅在锁冲突异常时等待然后重试
                    continue;
                }
                break;
            }

            //add undolog
            context.addUndoLog(sqlVisitor);

            // The commit comes only after the loop succeeds and the undo log has been added.
            txcConn.commit();
            
            return bRet;
        } catch (Throwable e) {
            // Any failure, including an unsupported SQL type, rolls back the local work and is
            // rethrown wrapped in SQLException.
            txcConn.rollback();
            logger.error("null", ExceptionUtils.getFullStackTrace(e));
            throw new SQLException(e);
        } finally {
            // This path is taken only when auto-commit was true, so the finally restores the
            // connection to its state on entry.
            txcConn.setAutoCommit(true); // 用于事务结束
        }
    }

    /**
     * When skipTablePattern is null, tables named sequence or sequence_opt (any case) run directly
     * on the target statement with no images, as do names starting with sequence_opt_mem_; for
     * example SEQUENCE_OPT_MEM_1 is lowercased and matches the prefix. When a pattern is set, only
     * tables matching it run directly, and sequence names get no special handling.
     */
    @Override
    public T execute(Object... args) throws SQLException {
    	String tableName = this.getSqlVisitor().getSQLExplain().getTableName();
    	if (skipTablePattern == null) {
    		//sequence特殊处理
    		if ("sequence".compareToIgnoreCase(tableName) == 0 || "sequence_opt".compareToIgnoreCase(tableName) == 0 || tableName.toLowerCase().startsWith("sequence_opt_mem_")) {
    			return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
    		}
    	} else { //匹配跳过模式的表不拦截
    		if (TxcString.isMatchTable(tableName.toLowerCase(), skipTablePattern.toLowerCase())) {
    			return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
    		}
    	}
        // The auto-commit flag is read from the TXC connection, not from the target connection.
        if (this.getTxcConn().getAutoCommit()) {
            return updateAutoCommitTrue(args);
        } else {
            return updateAutoCommitFalse(args);
        }
    }


}
