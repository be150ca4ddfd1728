/*
 * Handles SELECT ... FOR UPDATE on both paths that StatementExecutor offers. Each path rebuilds
 * the query as head plus where clause plus " FOR UPDATE". It runs that query between
 * prepareLock/applyLock and releaseLock/restoreLock on the parser, then builds a lock key from the
 * parser's rear image. The branch path leaves the key and parser in the connection's runtime
 * context for later use. The retry path registers the key and commits its own local transaction,
 * rolling back and retrying when a lock conflict occurs.
 */
package com.taobao.txc.resourcemanager.statement;

import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.visitor.sql.StatementParser;
import com.taobao.txc.resourcemanager.executor.TransactionTimeoutRetry;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

public class SelectForUpdateExecutor<T> extends StatementExecutor<T> {

	public SelectForUpdateExecutor(TxcConnection txcConnection, TxcStatement txcStatement,
			Invoker<T> statementImpl, StatementParser sqlVisitor) {
        super(txcConnection, txcStatement, statementImpl, sqlVisitor);
	}

    /**
     * 按分支事务方式执行
     */
    @Override
    public T executeWithBranch(Object... args) throws SQLException{

        StatementParser sqlVisitor = getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

        Invoker<T> statementImpl = getStatementImpl();
        statementImpl.getDefaultResult(0);

        String sql = null;
        Statement stmt = txcStmt.getStatement();
        TxcRuntimeContext runtimeContext = conn.getRuntimeContext();
        
        // Both images are cleared so the rear image used for the key reflects only this call and
        // not rows left from an earlier run of the same parser.
        sqlVisitor.getFrontImage().clean();
        sqlVisitor.getRearImage().clean();

    	String sqlHead = null;
    	String sqlWhere = null;
    	String forupdate = " FOR UPDATE";
    	
    	sqlHead = sqlVisitor.getHead();
    	sqlWhere = sqlVisitor.getWhereClause(txcStmt);
    	// The pieces are concatenated with no separators, so the head and where clause must carry
    	// their own spacing and keywords.
    	sql = sqlHead + sqlWhere + forupdate;
    
    	// The lock prepared for this exact SQL is applied before the statement runs, and released
    	// and restored right after it, in that order.
    	sqlVisitor.applyLock(sqlVisitor.prepareLock(txcStmt, sql));
    	T bRet = statementImpl.invoke(stmt, args);
    	sqlVisitor.restoreLock(sqlVisitor.releaseLock(txcStmt, sql));
    	// The key covers only the rear image, which was cleared at the start of this call.
    	sql = conn.buildLockKey(sqlVisitor.getRearImage());

        // The key is only stored here, not registered; the branch handling that reads the runtime
        // context decides what to do with it.
        runtimeContext.setLockKey(sql);
        runtimeContext.setParser(sqlVisitor);
        
        return bRet;
    }


    /**
     * 按全局事务方式执行
     */
    @Override
    @SneakyThrows
    public T executeWithRetry(Object... args) {
    	StatementParser sqlVisitor = getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

        Invoker<T> statementImpl = getStatementImpl();
        statementImpl.getDefaultResult(0);
        String sql = null;

        // A fresh retry controller per call, so backoff state never carries over between
        // statements.
        TransactionTimeoutRetry retry = new TransactionTimeoutRetry();
        Connection realDsConn = conn.getRawConnection();
        Statement stmt = txcStmt.getStatement();
        try {
            do {
                T bRet;
                try {
                    // Autocommit is turned off on each attempt so the locked read and the key
                    // registration share one local transaction.
                    conn.setAutoCommit( false);
	                sqlVisitor.getFrontImage().clean();
	                sqlVisitor.getRearImage().clean();
	                
	            	String sqlHead = null;
	            	String sqlWhere = null;
	            	String forupdate = " FOR UPDATE";
	            	
	            	sqlHead = sqlVisitor.getHead();
	            	sqlWhere = sqlVisitor.getWhereClause(txcStmt);
	            	sql = sqlHead + sqlWhere + forupdate;

	                sqlVisitor.applyLock(sqlVisitor.prepareLock(txcStmt, sql));
	                bRet = statementImpl.invoke(stmt, args);
	                sqlVisitor.restoreLock(sqlVisitor.releaseLock(txcStmt, sql));
	                sql = conn.buildLockKey(sqlVisitor.getRearImage());
	                // Registered before the commit below, so the key is known by the time the
	                // database row locks are released.
	                conn.registerLockKey(sql);
                } catch (TxcLockConflictException e) {
					// Rolls back the raw connection, which drops this attempt's FOR UPDATE row
					// locks before backing off and trying again.
					realDsConn.rollback();
					retry.backoffOrThrow(e);
					continue;
                }
                conn.getRuntimeContext().setParser(sqlVisitor);
                // Committing ends the local transaction and, as standard SQL locking requires,
                // releases the rows held by FOR UPDATE.
                conn.commit();
                return bRet;
            } while (true);
        } catch (Throwable e) {
            // This handler also catches an exception thrown by backoffOrThrow, because that call
            // sits inside this outer try; every such failure is rolled back and wrapped.
            conn.rollback();
            throw new SQLException(e);
        } finally {
            // Autocommit is set to true whatever it was before; execute reaches this path only
            // when autocommit was on.
            conn.setAutoCommit( true);
        }
    }
}
