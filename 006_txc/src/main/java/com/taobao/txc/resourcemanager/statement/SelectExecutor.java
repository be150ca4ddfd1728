/*
 * Runs a plain SELECT and then takes global locks on the rows it matched, retrying when those
 * locks conflict. Each attempt runs the parser's select SQL for the caller's result set. It then
 * loads the matching rows into a TxcTable built from the cached table metadata, turns them into a
 * lock key and hands that key to lockBranch. Autocommit is switched off for the duration and a
 * savepoint marks where a conflicting attempt rolls back to. The finally block releases the
 * savepoint and restores autocommit only if this method changed it.
 */
package com.taobao.txc.resourcemanager.statement;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.meta.TableMetaCache;
import com.taobao.txc.parser.visitor.sql.SelectParser;
import com.taobao.txc.parser.visitor.sql.StatementParser;
import com.taobao.txc.resourcemanager.executor.TransactionTimeoutRetry;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

// query
public class SelectExecutor<T> extends StatementExecutor<T> {

    private static final LoggerWrap logger = LoggerInit.logger;

	public SelectExecutor(TxcConnection txcConnection, TxcStatement txcStatement,
			final Invoker<T> statementImpl, final StatementParser sqlVisitor) {
        super(txcConnection, txcStatement, statementImpl, sqlVisitor);
	}

    @Override
    public T execute(Object... args) throws SQLException {

        SelectParser sqlVisitor = (SelectParser) getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

    	T bRet = null;
        String sql_nolock = null;
        ResultSet rs = null;
        
        Connection cn = conn.getRawConnection();
        Statement stm = txcStmt.getStatement();

		TableMeta table = TableMetaCache.getTableMeta(sqlVisitor, conn);
		Savepoint savepoint = null;
        TransactionTimeoutRetry retryCtrl = new TransactionTimeoutRetry();
        // Remembered so that the finally block turns autocommit back on only when it was on at
        // entry.
        boolean oldAutoCommit = cn.getAutoCommit();

        try {
			if (oldAutoCommit)
				cn.setAutoCommit(false);
			// One savepoint serves every attempt, so each conflict rolls back only the work done
			// since entry and not the caller's earlier work.
			savepoint = cn.setSavepoint();
			do {
				try {
					sql_nolock = sqlVisitor.getSelectSql();
					// This result set is the one returned to the caller; the later row load is
					// only used to build the lock key.
					rs = stm.executeQuery(sql_nolock);
					TxcTable ptable_nolock = new TxcTable();
					ptable_nolock.setMeta(table);
					ptable_nolock.setTableName(table.getTableName());
					ptable_nolock.setColumns(table.getColumns());
					ptable_nolock.setKeys(table.getKeys());
					// buildSelectSql(true) is joined with the where clause to form the query that
					// loadRows uses to fill the table whose rows are locked.
					String sql = sqlVisitor.buildSelectSql(true)
							+ sqlVisitor.getWhereClause((TxcStatement) null);
					ptable_nolock.loadRows(conn, sql);
					sql = conn.buildLockKey(ptable_nolock);
					conn.lockBranch(txcStmt, sql, sqlVisitor);
					break;
	
				} catch (TxcLockConflictException e) {
					// Undoes this attempt's reads back to the savepoint before the loop runs the
					// select again.
					cn.rollback(savepoint);
					// An exception thrown here is not caught by the Throwable handler below,
					// because it comes from a sibling catch block, so it leaves execute unchanged.
					retryCtrl.backoffOrThrow(e);
					continue;
				} catch (Throwable e) {
					// Every other failure is logged and wrapped, ending the loop without a retry.
					logger.logError("AT mode ", e.getMessage(), e);
					throw new SQLException(e);
				}
	
			} while (true);
        } finally {
			cn.releaseSavepoint(savepoint);
			if (oldAutoCommit) {
				cn.setAutoCommit(true);
			}
        }

        if (rs == null)
            bRet = null;
        else {
        	// Unchecked cast: T must be a type that a ResultSet can be assigned to, or the caller
        	// fails on use.
        	bRet = (T)rs;
        }
        return bRet;
    }
}
