/*
 * Runs INSERT, UPDATE and DELETE through a visitor that captures row images before and after the
 * statement, derives write keys from them and records the visitor as an undo log in the
 * connection's runtime context. execute either sends the statement straight to the target, for
 * skipped tables, or picks a path by the connection's auto-commit flag. With auto-commit on, the
 * work is wrapped in a local transaction that also registers the branch with its lock keys, and
 * the whole attempt is retried after a rollback and a sleep whenever a lock conflict is thrown.
 * With auto-commit off, keys and undo log are only accumulated in the context, and nothing is
 * registered or committed here.
 */
package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.DefaultExecutor;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AtExecutorRC<T> extends DefaultExecutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	public AtExecutorRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}
	
	/**
	 * Runs inside the caller's open transaction: it neither registers locks nor commits, it only
	 * appends keys and the undo log to the shared context.
	 */
	public T updateAutoCommitFalse(Object ... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcConnection txcConn = this.getTxcConn();
		ITxcStatement txcSt = this.getTxcSt();
		ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
		
		// Default result, returned unchanged when the statement is never executed, e.g. an UPDATE
		// whose front image has no rows.
		T bRet = sqlExecutor.mockExecute(0);
		
		Statement statement = txcSt.getTargetStatement();
		
		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
		// Both images are cleared so rows from an earlier use of this visitor don't end up in this
		// undo log.
		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();
		if(logger.isAnalyzeEnabled()) {
		    // Called only for its side effect; the returned cost is discarded before the first
		    // timed step.
		    AnalyzeLogger.getInstance().getLastCost();
		}
		
		String writeKeys = null;
		switch (sqlVisitor.getSQLExplain().getSqlType()) {
	    case INSERT:
	        sqlVisitor.executeAndGetFrontImage(txcSt);
	        if(logger.isAnalyzeEnabled()) {
	            context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
	        }
	    
	        bRet = sqlExecutor.execute(statement, args);
	        if(logger.isAnalyzeEnabled()) {
	            context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
	        }
	        
	        sqlVisitor.executeAndGetRearImage(txcSt);
	        if(logger.isAnalyzeEnabled()) {
	            context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
	        }
	        
	        // INSERT keys come from the rear image, since the new rows exist only after the
	        // statement runs.
	        writeKeys = txcConn.getWriteKeys(sqlVisitor.getRearImage());
	        break;
	    case DELETE:
	    case UPDATE:
	    	sqlVisitor.executeAndGetFrontImage(txcSt);
	        // With no matching rows the statement is skipped, writeKeys stays null, yet both the
	        // null keys and the visitor are still handed to the context below.
	        if (sqlVisitor.getFrontImage().linesNum() == 0) {
	            break;
	        }
	        if(logger.isAnalyzeEnabled()) {
                context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
            }
	        bRet = sqlExecutor.execute(statement, args);
	        if(logger.isAnalyzeEnabled()) {
                context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
            }
	        sqlVisitor.executeAndGetRearImage(txcSt);
	        if(logger.isAnalyzeEnabled()) {
                context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
            }
	        // UPDATE and DELETE keys come from the front image, since deleted rows are gone
	        // afterwards.
	        writeKeys = txcConn.getWriteKeys(sqlVisitor.getFrontImage());
	        break;
	    default:
			throw new SQLException("unsupported sqltype:" + sqlVisitor.getSQLExplain().getSqlType().value());
		}
		
		
		context.appendWriteKeys(writeKeys);
		context.addUndoLog(sqlVisitor);
	    
		return bRet;
	}

	
	/**
	 * Turns auto-commit off for one attempt so the image queries, the statement and lock
	 * registration share one local transaction that is then committed.
	 */
	public T updateAutoCommitTrue(Object ... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcConnection txcConn = this.getTxcConn();
		ITxcStatement txcSt = this.getTxcSt();
		ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
		T bRet = sqlExecutor.mockExecute(0);
		// Created outside the loop so the same instance handles the sleep of every retry.
		SpinLockHelper sh = new SpinLockHelper();
		
		Connection conn = txcConn.getTargetConnection();
		Statement statement = txcSt.getTargetStatement();
		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
		
	    try {
			// Only TxcLockConflictException restarts the loop; any other throwable leaves through
			// the outer catch.
			while (true) {// 处理本地锁冲突情况
			    try {
			    	txcConn.setAutoCommit(false);
			        sqlVisitor.getFrontImage().clear();
			        sqlVisitor.getRearImage().clear();
			        if(logger.isAnalyzeEnabled()) {
		                // Costs are zeroed per attempt, so a step skipped in this pass (such as
		                // zero matched rows) reports 0 instead of an earlier attempt's value.
		                context.setFrontImageCost(0L).setSqlCost(0L).setRearImageCost(0L);
		                AnalyzeLogger.getInstance().getLastCost();
		            }
			        String writeKeys = null;
			        switch (sqlVisitor.getSQLExplain().getSqlType()) {
				    case INSERT:
				    	sqlVisitor.executeAndGetFrontImage(txcSt);
				    	if(logger.isAnalyzeEnabled()) {
			                context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        bRet = sqlExecutor.execute(statement, args);
				        if(logger.isAnalyzeEnabled()) {
			                context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        sqlVisitor.executeAndGetRearImage(txcSt);
				        if(logger.isAnalyzeEnabled()) {
			                context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        writeKeys = txcConn.getWriteKeys(sqlVisitor.getRearImage());
				        // Registration happens before the commit, so a lock conflict surfaces
				        // while the local changes can still be rolled back.
				        txcConn.registTrxBranchWithLocks(writeKeys);
				        break;
				    case DELETE:
				    case UPDATE:
				    	sqlVisitor.executeAndGetFrontImage(txcSt);
				        // Zero matched rows: no branch is registered, but the empty undo log is
				        // still added and the transaction committed.
				        if (sqlVisitor.getFrontImage().linesNum() == 0) {
				            break;
				        }
				        if(logger.isAnalyzeEnabled()) {
			                context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        bRet = sqlExecutor.execute(statement, args);
				        if(logger.isAnalyzeEnabled()) {
			                context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        TxcTable table = sqlVisitor.executeAndGetRearImage(txcSt);
				        if(logger.isAnalyzeEnabled()) {
			                context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
			            }
				        
				        // A null rear image still registers the branch, with null keys.
				        if(table == null) {
				           txcConn.registTrxBranchWithLocks(null);
				           break;
				        }
				        
				        writeKeys = txcConn.getWriteKeys(sqlVisitor.getFrontImage());
				        txcConn.registTrxBranchWithLocks(writeKeys);
				        break;
				    default:
						throw new SQLException("unsupported sqltype:" + sqlVisitor.getSQLExplain().getSqlType().value());
					}
			        
			    } catch (TxcLockConflictException e) {
			        // Rolls back on the target connection, undoing this attempt's changes before
			        // sleeping and retrying.
			        conn.rollback();
			        sh.sleep(e);
			        continue;
			    }
			    // Reached only after a pass without lock conflict, so the undo log is added once,
			    // just before the commit.
			    context.addUndoLog(sqlVisitor);
			    txcConn.commit();
		        return bRet;
			}
        }catch(Throwable e) {
            // Every other failure, including the unsupported-type SQLException, is rolled back and
            // rethrown wrapped in a new SQLException.
            txcConn.rollback();
            throw new SQLException(e);
        }finally {
        	// Restores auto-commit on every exit, whether committed, rolled back or thrown.
        	txcConn.setAutoCommit(true);
        }
	}

	/**
	 * Skipped tables run directly on the target statement with no images, undo log or lock
	 * registration.
	 */
	@Override
    public T execute(Object ... args) throws SQLException {
		//试用表前缀跳过txc控制
		String tableName = this.getSqlVisitor().getSQLExplain().getTableName();
		// skipTablePattern is not declared here; when it is null, a fixed name list applies,
		// compared case-insensitively, so "SEQUENCE_OPT_MEM_1" is skipped through the lowercased
		// prefix.
		if(null == skipTablePattern) {
			if(0 == "sequence".compareToIgnoreCase(tableName)
		    		|| 0 == "sequence_opt".compareToIgnoreCase(tableName)
		    		|| tableName.toLowerCase().startsWith("sequence_opt_mem_")) {
		    	return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
		    }	
		}else {
			// Both the table name and the pattern are lowercased, so the match ignores case.
			if(TxcString.isMatchTable(tableName.toLowerCase(), skipTablePattern.toLowerCase())) {
				return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
			}
		}

        // The current auto-commit flag decides whether this call commits on its own or leaves that
        // to the caller's transaction.
        if(this.getTxcConn().getAutoCommit()){
            return updateAutoCommitTrue(args) ;
        } else {
            return updateAutoCommitFalse(args);
        }
    }
}
