/*
 * Picks and runs an executor for each JDBC statement, based on the current transaction context.
 * execute logs a start line, asks chooseExecutor for an executor, runs it with the caller's
 * parameters, and always logs an end line. chooseExecutor needs the TXC environment and refuses a
 * thread that is in both a TXC and an RT transaction. Inside a TXC transaction it builds by the
 * group's isolation level; inside an RT transaction it uses the read-only builder. Whenever no
 * builder matches, it falls back to a plain ResourceExecutor with no parser. The delegate given at
 * construction is handed to every executor built.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.client.env.TxcEnv;
import com.taobao.txc.common.IsolationLevel;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.hint.TableHints;
import com.taobao.txc.parser.sql.SqlParserFactory;
import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.resourcemanager.contract.Executor2;
import com.taobao.txc.resourcemanager.executor2.AutoCommitExecutor;
import com.taobao.txc.resourcemanager.executor2.BaseExecutor;
import com.taobao.txc.resourcemanager.executor2.LockFreeExecutor;
import com.taobao.txc.resourcemanager.executor2.LockInShareModeExecutor;
import com.taobao.txc.resourcemanager.executor2.PlainSelectExecutor;
import com.taobao.txc.resourcemanager.executor2.ReadCommittedSelectExecutor;
import com.taobao.txc.resourcemanager.executor2.SelectForUpdateExecutor;
import com.taobao.txc.resourcemanager.executor.readonly.ReadOnlyExecutor;
import com.taobao.txc.resourcemanager.executor.readuncommitted.ReadUncommittedDelete;
import com.taobao.txc.resourcemanager.executor.readuncommitted.ReadUncommittedExecutor;
import com.taobao.txc.resourcemanager.executor.readuncommitted.ReadUncommittedInsert;
import com.taobao.txc.resourcemanager.executor.readuncommitted.ReadUncommittedUpdate;
import com.taobao.txc.resourcemanager.executor.readuncommitted.ReadUncommittedUpsert;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.PreparedStatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class ExecutorFactory<T> {

	private static final LoggerWrap LOGGER = LoggerInit.logger;

	/**
	 * Shared by all executors this factory creates; it performs the real JDBC call for the result
	 * type T.
	 */
	private final ExecutorDelegate<T> delegate;

	public ExecutorFactory(ExecutorDelegate<T> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Parses the statement's tag and maps DELETE, INSERT, UPDATE and INSERT ON DUPLICATE UPDATE to
	 * their read-uncommitted executors. Any other SQL type, such as a SELECT, returns null, which
	 * sends chooseExecutor to its default ResourceExecutor.
	 */
	private Executor2<T> createReadUncommittedExecutor(
			ConnectionWrapper connectionProvider, StatementWrapper statement)
			throws SQLSyntaxErrorException {
		SqlParser sqlParser = SqlParserFactory
				.createParser(statement.getTag());

		ReadUncommittedExecutor outputExecutor = null;

		// There is no default branch, so unlisted SQL types leave outputExecutor null.
		switch (sqlParser.getStatementInfo().getSqlType()) {
		case DELETE:
			outputExecutor = new ReadUncommittedDelete<T>(connectionProvider, statement,
					delegate, sqlParser);
			break;
		case INSERT:
			outputExecutor = new ReadUncommittedInsert<T>(connectionProvider, statement,
					delegate, sqlParser);
			break;
		case UPDATE:
			outputExecutor = new ReadUncommittedUpdate<T>(connectionProvider, statement,
					delegate, sqlParser);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			outputExecutor = new ReadUncommittedUpsert<T>(connectionProvider, statement,
					delegate, sqlParser);
			break;
		}

		return outputExecutor;
	}
	
	/**
	 * Read-committed counterpart: parses the tag and maps six SQL types to executor classes; each
	 * one receives the same connection, statement, delegate and parser.
	 */
	private Executor2<T> createReadCommittedExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper statement) throws SQLSyntaxErrorException {
		SqlParser sqlParser = SqlParserFactory.createParser(statement.getTag());

		BaseExecutor outputExecutor = null;
		switch (sqlParser.getStatementInfo().getSqlType()) {
		case DELETE:
			outputExecutor = new AutoCommitExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			break;
		case INSERT:
			outputExecutor = new PlainSelectExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			break;
		case UPDATE:
			outputExecutor = new LockFreeExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			outputExecutor = new SelectForUpdateExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			break;
		case SELECT_FOR_UPDATE:
			outputExecutor = new ReadCommittedSelectExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			break;
		// A plain SELECT gets a special executor only for hinted tables; otherwise it stays null
		// and falls through to the default executor.
		case SELECT:
			// The table is looked up both bare and with the context's table prefix. For example,
			// prefix "p_" and table "orders" check "orders" and then "p_orders", and either match
			// is enough.
			if (TableHints.contains(sqlParser.getStatementInfo().getTableName()) || TableHints.contains(TxcContext.getTablePrefix() + sqlParser.getStatementInfo().getTableName())) {
				outputExecutor = new LockInShareModeExecutor<T>(connectionProvider, statement, delegate, sqlParser);
			}
			break;
		}
		
		return outputExecutor;
	}

	/**
	 * Only DELETE, INSERT and UPDATE get a ReadOnlyExecutor, which is built without a parser.
	 * Every other type returns null.
	 */
	private Executor2<T> createReadOnlyExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper statement) throws SQLSyntaxErrorException {
		SqlParser sqlParser = SqlParserFactory.createParser(statement.getTag());

		ReadOnlyExecutor outputExecutor = null;
		switch (sqlParser.getStatementInfo().getSqlType()) {
		case DELETE:
		case INSERT:
		case UPDATE:
			outputExecutor = new ReadOnlyExecutor<T>(connectionProvider, statement,
					delegate);
			break;
		}

		return outputExecutor;
	}

	private Executor2<T> chooseExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper statement) throws SQLSyntaxErrorException {
		// Checked first, so any statement run outside the TXC environment fails before the
		// transaction flags are read.
		if (!TxcContext.inTxcEnv()) {
			// 不在TXC环境内，直接抛异常
			throw TxcException
					.wrap(new TxcException("not in txc env!"));
		}
		
		// Being in both kinds of transaction at once is rejected before either branch below could
		// pick a builder.
		if (TxcContext.inTxcTransaction() && TxcContext.inRtTransaction()) {
			throw TxcException
			.wrap(new TxcException("Both in AT/MT & RT is not support!"));
		}
		
		Executor2<T> outputExecutor = null;
		if (TxcContext.inTxcTransaction()) {
			// txc事务内，需要进行sql处理
			IsolationLevel level = ConfigManager.getInstance().getIsolationLevel(TxcEnv.getGroup());
			switch (level) {
			case READ_UNCOMMITED:
				outputExecutor = createReadUncommittedExecutor(connectionProvider, statement);
				break;
			case READ_COMMITED:
				outputExecutor = createReadCommittedExecutor(connectionProvider, statement);
				break;
			// Only the two read levels have builders; REPEATABLE, SERIALIZABLE and any other value
			// all throw.
			case REPEATABLE:
				throw TxcException
						.wrap(new TxcException("repeatable isolation is not supported."));
			case SERIALIZABLE:
				throw TxcException
						.wrap(new TxcException("serializable isolation is not supported."));
			default:
				throw TxcException
						.wrap(new TxcException("unknown isolation."));
			}
		} else if (TxcContext.inRtTransaction()) {
			outputExecutor = createReadOnlyExecutor(connectionProvider, statement);
		}
		
		// Covers three cases: a TXC environment with neither transaction flag set, an SQL type a
		// builder does not handle, and an unhinted SELECT.
		if (outputExecutor == null) {
			outputExecutor = new ResourceExecutor<T>(connectionProvider, statement,
					delegate, null);
		}
		
		return outputExecutor;
	}

	/**
	 * The sql argument appears only in the start log line; param is passed through unchanged to
	 * the chosen executor.
	 */
	public T execute(ConnectionWrapper connectionProvider,
			StatementWrapper statement, String sql, Object... param)
			throws SQLException {
		try {
			// Prepared statements log four extra fields: the tag, the prepared SQL, the table
			// prefix and the log context.
			if (statement instanceof PreparedStatementWrapper) {
				PreparedStatementWrapper preparedStatement = (PreparedStatementWrapper) statement;
				LOGGER.info(String.format(
						"[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s] [%s] [%s] [%s]",
						TxcEnv.getGroup(), sql, TxcContext.getTraceId(),
						ConnectionInfo.getDbName(connectionProvider), ConnectionInfo.getUrl(connectionProvider),
						preparedStatement.getTag(), preparedStatement.getSql(),
						TxcContext.getTablePrefix(), TxcContext.getLogContext(),
						preparedStatement.generateId()));
			} else {
				LOGGER.info(String.format(
						"[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s]",
						TxcEnv.getGroup(), sql, TxcContext.getTraceId(),
						ConnectionInfo.getDbName(connectionProvider), ConnectionInfo.getUrl(connectionProvider),
						statement.getTag(), statement.generateId()));
			}

			// Chooser exceptions, such as an unsupported isolation level, propagate from here, but
			// the finally block still writes the end line.
			Executor2<T> outputExecutor = chooseExecutor(
					connectionProvider, statement);;
			LOGGER.info(String.format("[parse] [%d] [%s] [%s]",
					TxcContext.getTraceId(), outputExecutor.getClass().getName(),
					statement.generateId()));
			return outputExecutor.execute(param);
		} finally {
			// Written on success and on failure, so every start line has a matching end line
			// carrying the same trace id and statement id.
			LOGGER.info(String.format("[end] [%d] [%s]", TxcContext.getTraceId(),
					statement.generateId()));
		}
	}

}
