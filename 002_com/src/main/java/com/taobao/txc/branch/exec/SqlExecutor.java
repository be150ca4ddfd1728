/*
 * Runs one INSERT, UPDATE or DELETE through a TxcTableParser so the rows it touches are captured
 * and described as original SQL text next to the statement's result. execute picks the path by the
 * connection's auto-commit flag. Inside a transaction the statement runs once, and the text and
 * parser go to the runtime context. In auto-commit mode the same steps run inside a local
 * transaction. That transaction is rolled back and retried after a backoff whenever a
 * RetryableException occurs, and it is committed on success.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.exception.RetryableException;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SqlExecutor<T> extends AbstractTxcCallableStatement<T> {


	public SqlExecutor(ITxcConnection connection, TxcStatement txcStatement,
						TxcResultFetcher<T> txcResultFetcher, TxcTableParser tableParser) {
		super(connection, txcStatement, txcResultFetcher, tableParser);
	}

	@Override
	public T executeInTransaction(Object ... obs)
			throws SQLException {
		TxcTableParser tableParser = getTableParser();
		ITxcConnection connection = getConnection();
		TxcStatement txcStatement = getTxcStatement();
		TxcResultFetcher txcResultFetcher = getResultFetcher();
		// This default result is returned as it is when an UPDATE or DELETE finds no rows and the
		// statement never runs.
		T resultSet = (T)txcResultFetcher.getResultAt(0);
		Connection targetConnection = connection.getTargetConnection();
		Statement targetStatement = txcStatement.getTargetStatement();
		TxcRuntimeContext runtimeContext = connection.getRuntimeContext();
		String orignalTableSql = null;
		// Clearing both tables keeps rows from an earlier run of this parser out of the new
		// images.
		tableParser.getCurrentTable().clear();
		tableParser.getOriginalTable().clear();
		switch (tableParser.getSqlTypeOf()) {
			case INSERT:
				List groups = null;
				tableParser.loadTableFromStatement(targetConnection,
						targetStatement);
				groups = tableParser.getFieldGroups();
				// With field groups, the original SQL is built from the table name and groups
				// before the insert runs. Without them, the insert runs first and the text is
				// described from the parsed original table.
				if (groups != null && groups.size() != 0) {
					orignalTableSql = connection.buildSql(
							tableParser.getTableName(), groups);
					resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
					tableParser.parseTable(targetConnection, targetStatement);
				} else {
					resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
					tableParser.parseTable(targetConnection, targetStatement);
					orignalTableSql = connection.describeTable(tableParser
							.getOriginalTable());
				}
				break;
			case UPDATE:
			case DELETE:
				tableParser.loadTableFromStatement(targetConnection,
						targetStatement);
				// Rows are loaded before the statement runs. When none match, execution is skipped
				// and the original SQL stays null.
				if (tableParser.getCurrentTable().size() == 0) {
					break;
				}
				resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
				tableParser.parseTable(targetConnection, targetStatement);
				orignalTableSql = connection.describeTable(tableParser
						.getCurrentTable());
				break;
			default:
				// Any other SQL type is rejected before anything runs.
				throw new SQLException("unsupported sqltype:"
						+ tableParser.getSqlTypeOf().getName());
		}
		runtimeContext.setOriginalSql(orignalTableSql);
		runtimeContext.setTableParser(tableParser);
		return resultSet;
	}

	@Override
	public T executeAutoCommit(Object ... obs)
			throws SQLException {
		TxcTableParser tableParser = getTableParser();
		ITxcConnection connection = getConnection();
		TxcStatement txcStatement = getTxcStatement();
		TxcResultFetcher txcResultFetcher = getResultFetcher();
		T resultSet = (T)txcResultFetcher.getResultAt(0);
		// Each call gets a new RetryBackoff, so backoff state does not carry over between
		// executions.
		RetryBackoff retryBackoff = new RetryBackoff();
		Connection targetConnection = connection.getTargetConnection();
		Statement targetStatement = txcStatement.getTargetStatement();
		try {
			while (true) {
				try {
					// Auto-commit is switched off on every attempt so that the row loading and the
					// statement share one local transaction.
					connection.setAutoCommit(false);
					tableParser.getCurrentTable().clear();
					tableParser.getOriginalTable().clear();
					switch (tableParser.getSqlTypeOf()) {
						case INSERT:
							List groups = null;
							tableParser.loadTableFromStatement(targetConnection,
									targetStatement);
							groups = tableParser.getFieldGroups();
							if (groups != null && groups.size() != 0) {
								connection.setOriginalSql(connection
										.buildSql(tableParser.getTableName(),
												groups));
								resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
								tableParser.parseTable(targetConnection,
										targetStatement);
							} else {
								resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
								tableParser.parseTable(targetConnection,
										targetStatement);
								connection.setOriginalSql(connection.describeTable(tableParser
										.getOriginalTable()));
							}
							break;
						case UPDATE:
						case DELETE:
							tableParser.loadTableFromStatement(targetConnection,
									targetStatement);
							// With no matching rows nothing is executed, and setOriginalSql is not
							// called on this attempt.
							if (tableParser.getCurrentTable().size() == 0) {
								break;
							}
							resultSet = (T)txcResultFetcher.execute(targetStatement,obs);
							tableParser.parseTable(targetConnection,
									targetStatement);
							connection.setOriginalSql(connection
									.describeTable(tableParser
											.getCurrentTable()));
							break;
						default:
							throw new SQLException("unsupported sqltype:"
									+ tableParser.getSqlTypeOf().getName());
					}
				} catch (RetryableException e) {
					// undo the local work and try again after a backoff
					targetConnection.rollback();
					// If backOff throws, the outer catch rolls back and wraps the error. Otherwise
					// the loop repeats until an attempt gets through without a RetryableException.
					retryBackoff.backOff(e);
					continue;
				}
				// The parser is stored in the runtime context before the commit, and a failing
				// commit falls into the outer catch.
				TxcRuntimeContext runtimeContext = connection.getRuntimeContext();
				runtimeContext.setTableParser(tableParser);
				connection.commit();
				return resultSet;
			}
		} catch (Throwable t) {
			// Every other failure, including the unsupported-type SQLException, is rolled back and
			// wrapped in a new SQLException.
			connection.rollback();
			throw new SQLException(t);
		} finally {
			// This path is taken only when auto-commit was on, so setting it back to true returns
			// the connection to how it was on entry, after success or failure.
			connection.setAutoCommit(true);
		}
	}

	@Override
	public T execute(Object... obs) throws SQLException {
		ITxcConnection connection = this.getConnection();
		if(connection.getAutoCommit()){
			return executeAutoCommit(obs);
		}else{
			return executeInTransaction(obs);
		}
	}

}
