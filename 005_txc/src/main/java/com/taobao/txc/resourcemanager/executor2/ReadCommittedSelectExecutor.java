/*
 * Runs a SELECT inside the caller's transaction and then locks and re-reads the rows it covers,
 * returning the re-read result. Each attempt sets a savepoint, runs the original query unchanged,
 * loads the matching rows into a TxcTable built from table metadata, acquires locks on their keys
 * through the connection wrapper and queries again by those keys. A RetryableException rolls back
 * to the savepoint and retries after backoff.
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

public class ReadCommittedSelectExecutor<T> extends BaseExecutor<T> {

	private static final LoggerWrap logger = LoggerInit.logger;

	public ReadCommittedSelectExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper st, ExecutorDelegate<T> delegate, SqlParser sqlParser) {
		super(connectionProvider, st, delegate, sqlParser);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T execute(Object... args) throws SQLException {
		ConditionParser sqlVisitor = (ConditionParser) getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		Connection connection = connectionProvider.getRawConnection();
		java.sql.Statement st = statement.getTargetStatement();

		TableMeta metaData = TableMetaLoader.load(
				sqlVisitor, connectionProvider);
		// A transaction must already be open on the raw connection; in auto-commit mode nothing is
		// queried.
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
				v = connection.setSavepoint();
				// Unlike the share-mode executor, the original SQL runs with no locking suffix.
				resultSet = st.executeQuery(sqlVisitor.getOriginalSql());

				TxcTable rawTable = new TxcTable();
				rawTable.setTableMeta(metaData);
				rawTable.setTableName(metaData.getTableName());
				rawTable.setAlias(metaData.getAlias());
				rawTable.setSchemaName(metaData.getSchemaName());
				// Rows for locking come from a separate query built from the parser's select part
				// and FROM resource.
				rawTable.loadRows(connectionProvider, sqlVisitor.getSelectSql()
						+ sqlVisitor.buildSqlFromResource((StatementWrapper) null));

				// Lock keys are derived from the freshly loaded rows, so only rows present at this
				// moment are locked.
				connectionProvider.acquireLocks(statement,
						connectionProvider.buildLockKeys(rawTable),
						sqlVisitor);

				String sql = sqlVisitor.buildKeyCondition(rawTable);
				// The unchecked cast means T must accept a ResultSet, which is what the caller
				// gets back.
				result = (T) st.executeQuery(sql);
			} catch (RetryableException te) {
				// Rolling back to the savepoint discards only this attempt before backOff and the
				// next try.
				connection.rollback(v);
				rb.backOff(te);
				continue rb;
			} catch (Throwable e) {
				logger.error("AT mode ", e.getMessage(), e);
				throw new SQLException(e);
			} finally {
				// Runs after every attempt: releases the savepoint and closes the first result
				// set.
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
