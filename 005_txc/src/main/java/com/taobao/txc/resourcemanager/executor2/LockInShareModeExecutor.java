/*
 * Runs a SELECT as a shared-lock read inside the caller's transaction, then takes transaction
 * locks on the rows it covers and re-reads them by key. Each attempt sets a savepoint, runs the
 * original query with a share-lock suffix, loads the matching rows into a TxcTable built from
 * table metadata, acquires locks on those rows' keys, and returns the result of a key-condition
 * query. A RetryableException rolls back to the savepoint and retries after backoff.
 */
package com.taobao.txc.resourcemanager.executor2;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.RetryableException;
import com.taobao.txc.parser.sql.api.ConditionParser;
import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.parser.sql.meta.TableMetaLoader;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;
import com.taobao.txc.resourcemanager.executor.RetryBackoff;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LockInShareModeExecutor<T> extends BaseExecutor<T> {

	private static final LoggerWrap logger = LoggerInit.logger;

	public LockInShareModeExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper st, ExecutorDelegate<T> delegate, SqlParser sqlParser) {
		super(connectionProvider, st, delegate, sqlParser);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T execute(Object... args) throws SQLException {
		ConditionParser sqlVisitor = (ConditionParser) getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		Connection connection = connectionProvider
				.getRawConnection();
		java.sql.Statement st = statement.getTargetStatement();

		TableMeta metaData = TableMetaLoader.load(
				sqlVisitor, connectionProvider);
		// Requires a transaction already open on the raw connection; in auto-commit mode the call
		// fails before any query runs.
		if (connection.getAutoCommit()) {
			throw new SQLException(
					"txc ReadCommited level should set autocommit false first.");
		}
		T result = null;
		ResultSet resultSet = null;
		java.sql.Savepoint v = null;
		RetryBackoff rb = new RetryBackoff();
		rb: while (true) {
			try {
				// The suffix is appended to the parser's original SQL text unchanged.
				String sql = sqlVisitor.getOriginalSql() + " LOCK IN SHARE MODE";
				v = connection.setSavepoint();
				resultSet = st.executeQuery(sql);

				TxcTable rawTable = new TxcTable();
				rawTable.setTableMeta(metaData);
				rawTable.setTableName(metaData.getTableName());
				rawTable.setAlias(metaData.getAlias());
				rawTable.setSchemaName(metaData.getSchemaName());
				// Rows are loaded with a fresh query built from the parser's select part and its
				// FROM resource, rather than read from the share-locked result set.
				rawTable.loadRows(connectionProvider, sqlVisitor.getSelectSql()
						+ sqlVisitor.buildSqlFromResource((StatementWrapper) null));

				// Locks are acquired on the keys of exactly the rows loaded above.
				connectionProvider.acquireLocks(statement,
						connectionProvider.buildLockKeys(rawTable),
						sqlVisitor);

				sql = sqlVisitor.buildKeyCondition(rawTable);
				// The unchecked cast means T must accept a ResultSet; this key-based query result
				// is what the caller receives.
				result = (T) st.executeQuery(sql);
			} catch (RetryableException te) {
				// Only work done since this attempt's savepoint is undone; earlier work in the
				// caller's transaction stays.
				connection.rollback(v);
				rb.backOff(te);
				continue rb;
			} catch (Throwable e) {
				logger.error("AT mode ", e.getMessage(), e);
				throw new SQLException(e);
			} finally {
				// The savepoint is released and the first result set closed after every attempt,
				// whether it succeeded, retried or failed.
				connection.releaseSavepoint(v);
				if (resultSet != null) {
					resultSet.close();
				}
			}
			break rb;
		}
		return result;
	}
}
