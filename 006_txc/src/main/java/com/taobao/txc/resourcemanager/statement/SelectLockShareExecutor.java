/*
 * Runs a SELECT with shared database locks inside a transaction the caller already holds, then
 * takes global locks on the rows read. Each attempt sets a savepoint and runs the select with "
 * LOCK IN SHARE MODE". It loads the matched rows into a TxcTable and turns them into a lock key
 * for lockBranch. Finally it runs a second query built from those rows, and that query's result
 * set is what the caller gets. On a lock conflict the attempt rolls back to its savepoint, backs
 * off and repeats.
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
public class SelectLockShareExecutor<T> extends StatementExecutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;

	public SelectLockShareExecutor(TxcConnection txcConnection,
			TxcStatement txcStatement, final Invoker<T> statementImpl,
			final StatementParser sqlVisitor) {
		super(txcConnection, txcStatement, statementImpl, sqlVisitor);
	}

	@Override
	public T execute(Object... args) throws SQLException {
		SelectParser sqlVisitor = (SelectParser) getSqlVisitor();
        TxcConnection conn = getExecutorContext();
        TxcStatement txcStmt = getStatementContext();

		T bRet = null;
		String sql_nolock = null;
		TxcTable ptable_nolock = null;
		ResultSet rs = null;
		Connection cn = conn.getRawConnection();
		Statement stm = txcStmt.getStatement();

		TableMeta table = TableMetaCache.getTableMeta(sqlVisitor, conn);

		// Fails before any query runs, because the shared locks and savepoints need an open
		// transaction that the caller will end.
		if (cn.getAutoCommit()) {
			throw new SQLException(
					"txc ReadCommited level should set autocommit false first.");
		}

		Savepoint savepoint = null;
		TransactionTimeoutRetry retryCtrl = new TransactionTimeoutRetry();
		do {
			ResultSet lockedRs;
			try {
				// The shared read holds database row locks until the caller's transaction commits
				// or rolls back.
				sql_nolock = sqlVisitor.getSelectSql() + " LOCK IN SHARE MODE";
				// A new savepoint per attempt, released in the finally block of that same attempt,
				// so a conflict rolls back only the current attempt.
				savepoint = cn.setSavepoint();
				rs = stm.executeQuery(sql_nolock);
				ptable_nolock = new TxcTable();
				ptable_nolock.setMeta(table);
				ptable_nolock.setTableName(table.getTableName());
				ptable_nolock.setColumns(table.getColumns());
				ptable_nolock.setKeys(table.getKeys());
				String sql = sqlVisitor.getHead()
						+ sqlVisitor.getWhereClause((TxcStatement) null);
				ptable_nolock.loadRows(conn, sql);
				sql = conn.buildLockKey(ptable_nolock);
				conn.lockBranch(txcStmt, sql, sqlVisitor);

				// The returned result set comes from this query over the loaded rows, not from the
				// shared-mode select.
				sql = sqlVisitor.buildLockSql(ptable_nolock);
				lockedRs = stm.executeQuery(sql);

			} catch (TxcLockConflictException e) {
				// Discards this attempt's reads back to its own savepoint before retrying.
				cn.rollback(savepoint);
				retryCtrl.backoffOrThrow(e);
				continue;
			} catch (Throwable e) {
				logger.logError("AT mode ", e.getMessage(), e);
				throw new SQLException(e);
			} finally {
				// Runs on every attempt, including the retry path. The first result set is always
				// closed because it was only used to take the shared locks.
				cn.releaseSavepoint(savepoint);
				if (null != rs)
					rs.close();
			}

			if (lockedRs == null)
				bRet = null;
			else {
				// Unchecked cast: T must accept a ResultSet.
				bRet = (T) lockedRs;
			}
			// Returns after the first attempt that gets past the try block; the loop repeats only
			// through the continue in the conflict handler.
			return bRet;
		} while (true);
	}
}
