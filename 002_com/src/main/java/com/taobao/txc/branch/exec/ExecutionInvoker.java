/*
 * Chooses and runs the operation for one SQL statement based on the current global transaction
 * mode. execute builds a fresh operation on each call through createExecutor. createExecutor
 * parses the SQL with createVisitor, then maps the isolation level and statement type to an
 * executor class. A statement that matches no rule falls back to a BaseSqlExecutor with no parser.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.IsolationLevel;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.config.TxcConfig;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcOperation;
import com.taobao.txc.parser.api.TxcPreparedStatement;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.meta.SqlMetaLoader;
import com.taobao.txc.parser.visitor.SqlParser;

import java.sql.SQLException;

public class ExecutionInvoker<T> {
	private TxcResultFetcher<T> executor;

	public ExecutionInvoker(TxcResultFetcher<T> executor) {
		this.executor = executor;
	}

	private TxcTableParser createVisitor(ITxcConnection connection, TxcStatement statementHolder) {
		//@formatter:off
		TxcTableParser visitor = SqlParser.parse(statementHolder.getSql());
		// Metadata from the target connection, and the statement context for prepared statements,
		// are attached only for these types. Other types come back parsed but without them.
		switch(visitor.getSqlTypeOf()){
		case SELECT:
		case INSERT:
		case UPDATE:
		case DELETE:
		// SELECT_FOR_UPDATE, INSERT_INGORE and SELECT_UNION get metadata here, but createExecutor
		// has no case for them, so they end in the fallback.
		case SELECT_FOR_UPDATE:
		case INSERT_INGORE:
		case INSERT_ON_DUPLICATE_UPDATE:
		case SELECT_UNION:
			visitor.setSqlMeta(SqlMetaLoader.load(visitor, connection.getTargetConnection()));
			if(statementHolder instanceof TxcPreparedStatement)
				visitor.setStatementContext(((TxcPreparedStatement)statementHolder).getStatementContext());
			break;
		default:
		}
		//@formatter:on
		return visitor;
	}

	private TxcOperation<T> createExecutor(ITxcConnection connection, TxcStatement statementHolder) {
		//@formatter:off
		if (!TxcContext.inTxcEnvironment())
			throw new TxcException("not in txc env!");

		// A thread that is in both an AT/MT transaction and an RT transaction is rejected before
		// any parsing.
		if (TxcContext.inTxcTransaction() && TxcContext.inRtTransaction())
			throw new TxcException("Both in AT/MT & RT is not support!");
		
		TxcOperation<T> sqlOperation = null;
		if (TxcContext.inTxcTransaction()) {
			// The isolation level is looked up in the global rules by the data source's user name,
			// so it depends on that user and not on the statement.
			IsolationLevel isolation = TxcConfig.getGlobalRules().getAppRules(connection.getTxcDataSource().getUsername());
			TxcTableParser visitor = createVisitor(connection, statementHolder);
			switch (isolation) {
			case READ_UNCOMMITED:{
				switch(visitor.getSqlTypeOf()){
				case SELECT: sqlOperation = new PassThroughExecutor<T>(connection, statementHolder, executor, visitor); break;
				case INSERT: sqlOperation = new ReadUncommittedInsertExecutor<T>(connection, statementHolder, executor, visitor); break;
				// Under READ_UNCOMMITED, UPDATE goes to TxcCallableStatement, the other write
				// types get their own ReadUncommitted executors, and SELECT is passed through.
				case UPDATE: sqlOperation = new TxcCallableStatement<T>(connection, statementHolder, executor, visitor); break;
				case DELETE: sqlOperation = new ReadUncommittedDeleteExecutor<T>(connection, statementHolder, executor, visitor); break;
				case INSERT_ON_DUPLICATE_UPDATE: sqlOperation = new ReadUncommittedUpsertExecutor<T>(connection, statementHolder, executor, visitor); break;
				}
				break;
			}
			case READ_COMMITED:{
				switch (visitor.getSqlTypeOf()) {
				case SELECT: sqlOperation = new ReadCommittedExecutor<T>(connection, statementHolder, executor, visitor); break;
				case INSERT: sqlOperation = new ReadCommittedInsertExecutor<T>(connection, statementHolder, executor, visitor); break;
				case UPDATE: sqlOperation = new ReadCommittedUpdateExecutor<T>(connection, statementHolder, executor, visitor); break;
				case DELETE: sqlOperation = new ReadCommittedDeleteExecutor<T>(connection, statementHolder, executor, visitor); break;
				case INSERT_ON_DUPLICATE_UPDATE: sqlOperation = new ReadCommittedUpsertExecutor<T>(connection, statementHolder, executor, visitor); break;
				}
				break;
			}
			// Only the two READ levels are supported. REPEATABLE and SERIALIZABLE fail the
			// statement with TxcException before anything runs.
			case REPEATABLE:
				throw new TxcException("repeatable isolation is not supported.");
			case SERIALIZABLE:
				throw new TxcException("serializable isolation is not supported.");
			default:
				throw new TxcException("unknown isolation.");
			}
		} else if (TxcContext.inRtTransaction()) {
			// Here the SQL is parsed only to learn its type, and RetryingExecutor is built without
			// the parser. Reads and all other types in an RT transaction fall through to the
			// fallback.
			TxcTableParser visitor = createVisitor(connection, statementHolder);
			switch (visitor.getSqlTypeOf()) {
			case INSERT: 
			case UPDATE: 
			case DELETE: sqlOperation = new RetryingExecutor<T>(connection, statementHolder, executor); break;
			}
		}

		// A null operation means no rule matched, for example SELECT_UNION under READ_COMMITED or
		// a SELECT in RT mode. The SQL is logged and then run with no image capture.
		if(sqlOperation == null)
			LoggerInit.sqlLogger.info(statementHolder.getSql());
		//@formatter:on
		return sqlOperation == null ? new BaseSqlExecutor<T>(connection, statementHolder, executor, null) : sqlOperation;
	}

	public T execute(ITxcConnection connection, TxcStatement stmt, String sql, Object... args) throws SQLException {
		TxcOperation<T> executor = this.createExecutor(connection, stmt);
		return executor.execute(args);
	}

}
