/*
 * Picks and runs the executor for one JDBC statement call, based on the current transaction
 * context and the app's configured isolation level. Inside the txc environment but outside any
 * AT/MT or RT transaction, the statement goes straight to a TxcStatementExecutor without parsing.
 * Inside one, the SQL text is parsed with the connection's lock manager, and its statement type
 * picks a specialised executor. A type with no mapping also falls back to the plain
 * TxcStatementExecutor. execute wraps the whole call in start, parse and end log lines keyed by
 * transaction id and SQL key.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.client.context.TxcContext2;
import com.taobao.txc.common.IsolationLevel;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.sql.ParserUtil;
import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.resourcemanager.executor.base.WriteExecutorBase;
import com.taobao.txc.resourcemanager.executor.committed.CommittedExecutor;
import com.taobao.txc.resourcemanager.executor.committed.InsertExecutor;
import com.taobao.txc.resourcemanager.statement.PlainExecutor;
import com.taobao.txc.resourcemanager.statement.SelectExecutor;
import com.taobao.txc.resourcemanager.statement.SelectForUpdateExecutor;
import com.taobao.txc.resourcemanager.statement.SelectLockShareExecutor;
import com.taobao.txc.resourcemanager.executor.committed.UpdateExecutor;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.executor.uncommitted.DirectExecutor;
import com.taobao.txc.resourcemanager.executor.transactional.ForUpdateExecutor;
import com.taobao.txc.resourcemanager.executor.transactional.LocalExecutor;
import com.taobao.txc.resourcemanager.executor.uncommitted.SimpleExecutor;
import com.taobao.txc.resourcemanager.executor.transactional.TransactionalExecutor;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class SqlExecutorFactory<T> {

	private static final LoggerWrap logger = LoggerInit.logger;

	// ---------------- instance properties ----------------//
	private final Invoker<T> delegate;

	/**
	 * Passed to every executor built here; TxcStatementExecutor uses it to run the statement.
	 */
	public SqlExecutorFactory(Invoker<T> delegate) {
		this.delegate = delegate;
	}

	/**
	 * READ_UNCOMMITED mapping: only DELETE, INSERT, UPDATE and INSERT_ON_DUPLICATE_UPDATE get an
	 * executor. SELECT and all other types return null, so createExecutor falls back.
	 */
	private WriteExecutorBase<T> createUncommittedExecutor(
			TxcConnection connectionContext, TxcStatement statementContext)
			throws SQLSyntaxErrorException {

		// A parse failure reaches execute's caller as SQLSyntaxErrorException.
		StatementParser sqlVisitor = ParserUtil.parse(
				connectionContext.getLockManager(),
				statementContext.getSqlText());
		TransactionalExecutor<T> executor = null;
		switch (sqlVisitor.getSqlInfo().getSqlType()) {
		case DELETE:
			executor = new SimpleExecutor<T>(connectionContext, statementContext,
					this.delegate, sqlVisitor);
			break;
		case INSERT:
			executor = new LocalExecutor<T>(connectionContext, statementContext,
					this.delegate, sqlVisitor);
			break;
		case UPDATE:
			executor = new DirectExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			executor = new ForUpdateExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		default:
			break;
		}

		return executor;

	}

	/**
	 * READ_COMMITED mapping: the same four write types, plus SELECT_FOR_UPDATE and, when a hint
	 * applies, a plain SELECT. Other types return null.
	 */
	private WriteExecutorBase<T> createCommittedExecutor(
			TxcConnection connectionContext, TxcStatement statementContext)
			throws SQLSyntaxErrorException {

		StatementParser sqlVisitor = ParserUtil.parse(
				connectionContext.getLockManager(),
				statementContext.getSqlText());
		CommittedExecutor<T> executor = null;

		switch (sqlVisitor.getSqlInfo().getSqlType()) {
		case DELETE:
			executor = new PlainExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		case INSERT:
			executor = new InsertExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		case UPDATE:
			executor = new UpdateExecutor<T>(
					connectionContext, statementContext, this.delegate,
					sqlVisitor);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			executor = new SelectForUpdateExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		case SELECT:
			// A plain SELECT gets an executor only when a lock-share hint matches the table name
			// alone or the current hint key prefixed to it. For example, hint key k and table
			// orders are checked as orders, then korders.
			if (com.taobao.txc.parser.hint.HintChecker.isLockShareRequired(sqlVisitor.getSqlInfo()
					.getTableName())
					|| com.taobao.txc.parser.hint.HintChecker.isLockShareRequired(
							TxcContext.getHintKey() + sqlVisitor.getSqlInfo().getTableName())) {
				executor = new SelectLockShareExecutor<T>(connectionContext,
						statementContext, this.delegate, sqlVisitor);
			}
			break;
		case SELECT_FOR_UPDATE:
			executor = new SelectExecutor<T>(connectionContext,
					statementContext, this.delegate, sqlVisitor);
			break;
		default:
			break;

		}

		return executor;

	}

	/**
	 * RT transactions: DELETE, INSERT and UPDATE share one RtExecutor, which is built without the
	 * parser; other types return null.
	 */
	private WriteExecutorBase<T> createUndoExecutor(
			TxcConnection connectionContext, TxcStatement statementContext)
			throws SQLSyntaxErrorException {
		StatementParser sqlVisitor = ParserUtil.parse(
				connectionContext.getLockManager(),
				statementContext.getSqlText());
		RtExecutor<T> executor = null;
		switch (sqlVisitor.getSqlInfo().getSqlType()) {
		case DELETE:
		case INSERT:
		case UPDATE:
			executor = new RtExecutor<T>(connectionContext, statementContext,
					this.delegate);
			break;
		default:
			break;

		}
		return executor;
	}

	private WriteExecutorBase<T> createExecutor(
			TxcConnection connectionContext, TxcStatement statementContext)
			throws SQLSyntaxErrorException {
		// Rejects the call before any parsing when not in the txc environment.
		if (!TxcContext.inTxcEnv()) {
			throw TxcException
					.wrap(new TxcException("not in txc env!"));
		}

		// An AT/MT transaction and an RT transaction at once are rejected.
		if (TxcContext.inTxcTransaction() && TxcContext.inRtTransaction()) {
			throw TxcException
					.wrap(new TxcException(
							"Both in AT/MT & RT is not support!"));
		}
		WriteExecutorBase<T> result = null;
		if (TxcContext.inTxcTransaction()) {
			// The isolation level is read per app on every call, so a configuration change applies
			// to the next statement.
			IsolationLevel level = ConfigManager.getInstance().getGlobalLock(
					TxcContext2.getAppName());
			switch (level) {
			case READ_UNCOMMITED:
				result = createUncommittedExecutor(connectionContext,
						statementContext);
				break;
			case READ_COMMITED:
				result = createCommittedExecutor(connectionContext,
						statementContext);
				break;
			case REPEATABLE:
				// Only the two read levels are handled; REPEATABLE and SERIALIZABLE are rejected
				// with an exception.
				throw TxcException
						.wrap(new TxcException(
								"repeatable isolation is not supported."));
			case SERIALIZABLE:
				throw TxcException
						.wrap(new TxcException(
								"serializable isolation is not supported."));
			default:
				throw TxcException
						.wrap(new TxcException("unknown isolation."));

			}

		} else if (TxcContext.inRtTransaction()) {
			result = createUndoExecutor(connectionContext, statementContext);
		}

		// A null result means either no transaction or an unmapped statement type; the fallback
		// gets a null parser.
		return result == null ? new TxcStatementExecutor<T>(connectionContext,
				statementContext, this.delegate, null) : result;
	}

	public T execute(TxcConnection connectionContext,
			TxcStatement statementContext, String opType, Object... args)
			throws SQLException {

		try {
			// Prepared statements also log their parameter text, the hint key and value, and the
			// SQL key.
			if (statementContext instanceof TxcPreparedStatement) {
				TxcPreparedStatement txcPreparedStatement = (TxcPreparedStatement) statementContext;
				logger.info(String
						.format("[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s] [%s] [%s] [%s]",
								TxcContext2.getAppName(), opType,
								TxcContext.getTransactionId(),
								ConnectionDescriber.describeDataSource(connectionContext),
								ConnectionDescriber.describeDatabase(connectionContext),
								txcPreparedStatement.getSqlText(),
								txcPreparedStatement.getParameterText(),
								TxcContext.getHintKey(),
								TxcContext.getHintValue(),
								txcPreparedStatement
										.getSqlKey()));

			} else {
				logger.info(String
						.format("[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s]",
								TxcContext2.getAppName(), opType,
								TxcContext.getTransactionId(),
								ConnectionDescriber.describeDataSource(connectionContext),
								ConnectionDescriber.describeDatabase(connectionContext),
								statementContext.getSqlText(),
								statementContext
										.getSqlKey()));
			}
		// Selection runs inside the try, so the end line is logged even when parsing or selection
		// throws.
		WriteExecutorBase<T> executor = createExecutor(connectionContext,
				statementContext);
			logger.info(String
					.format("[parse] [%d] [%s] [%s]",
							TxcContext.getTransactionId(), executor
									.getClass().getName(),
							statementContext.getSqlKey()));
		return executor.execute(args);
		} finally {
			// Logged on success and on failure alike, so each start line has a matching end line.
			logger.info(String
					.format("[end] [%d] [%s]", TxcContext.getTransactionId(),
							statementContext.getSqlKey()));
		}
		
	}

}
