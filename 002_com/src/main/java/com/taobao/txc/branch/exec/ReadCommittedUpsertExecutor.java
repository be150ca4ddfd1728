/*
 * Runs an insert-on-duplicate-update at the READ_COMMITED level. It reads the affected rows with a
 * FOR UPDATE query before and after the statement, publishes the rows as write keys and records
 * the change. executeWithContext works inside the caller's transaction. executeInTransaction opens
 * its own local transaction and repeats the read-execute-read sequence while a RetryableException
 * is raised.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.RetryableException;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ReadCommittedUpsertExecutor<T> extends SqlExecutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public ReadCommittedUpsertExecutor(ITxcConnection connection, TxcStatement statementHolder, TxcResultFetcher<T> executor,
			TxcTableParser visitor) {
		super(connection, statementHolder, executor, visitor);
		logger.info(describe());
	}

	@Override
	public T executeWithContext(Object...args) throws SQLException {
		//@formatter:off
		TxcTableParser visitor = this.getVisitor();
		ITxcConnection connection = this.getConnection();
		TxcStatement statementHolder = this.getStatementHolder();
		TxcResultFetcher<T> executor = this.getExecutor();
		executor.getResultAt(0);
		T result;

		Connection con = connection.getTargetConnection();
		Statement stmt = statementHolder.getTargetStatement();
		// No exception is caught on this path, so whatever fails reaches the caller's transaction
		// as it was thrown.
		TxcRuntimeContext runtimeContext = connection.getRuntimeContext();
		// lock() is called on both table objects held by the parser before either one is replaced
		// by a fresh load.
		visitor.getCurrentTable().lock();
		visitor.getOriginalTable().lock();
		// The query is the getWhereClause text followed by the SQL built from the statement, plus
		// FOR UPDATE. The same rows are therefore read and locked both before and after the
		// statement.
		String rs = visitor.getWhereClause() + visitor.buildSqlFromStatement(stmt) + " FOR UPDATE";
		// The current table is loaded before the statement runs and the original table after it.
		// The write keys below come from the later load.
		visitor.setCurrentTable(visitor.loadTable(con, rs));
		result = executor.execute(stmt, args);
		visitor.setOriginalTable(visitor.loadTable(con, rs));
		runtimeContext.appendWriteKeys(connection.describeTable(visitor.getOriginalTable()));
		runtimeContext.recordSqlChange(visitor);
		//@formatter:on
		return result;
	}
	
	@Override
	public T executeInTransaction(Object...args) throws SQLException {
		//@formatter:off
		TxcTableParser visitor = this.getVisitor();
		ITxcConnection connection = this.getConnection();
		TxcStatement statementHolder = this.getStatementHolder();
		TxcResultFetcher<T> executor = this.getExecutor();
		executor.getResultAt(0);
		T result;

		RetryBackoff rb = new RetryBackoff();
		Connection con = connection.getTargetConnection();
		Statement stmt = statementHolder.getTargetStatement();
		try {
			// The loop ends only when the whole sequence succeeds or when something other than
			// RetryableException is thrown, including from backOff. Such an exception goes to the
			// outer catch.
			while (true) {
				try {
					connection.setAutoCommit(false);
					visitor.getCurrentTable().lock();
					visitor.getOriginalTable().lock();
					String rs = visitor.getWhereClause() + visitor.buildSqlFromStatement(stmt) + " FOR UPDATE";
					visitor.setCurrentTable(visitor.loadTable(con, rs));
					result = executor.execute(stmt, args);
					visitor.setOriginalTable(visitor.loadTable(con, rs));
					connection.findRuntimeContextByTable(connection.describeTable(visitor.getOriginalTable()));
					break;
				} catch (RetryableException retry) {
					// The raw target connection is rolled back, so each retry starts without the
					// row locks or partial writes of the failed attempt.
					con.rollback();
					rb.backOff(retry);
					continue;
				}
			}
			// Write keys and the change are recorded once, after the attempt that succeeded, so
			// failed attempts leave nothing in the runtime context.
			TxcRuntimeContext runtimeContext = connection.getRuntimeContext();
			runtimeContext.appendWriteKeys(connection.describeTable(visitor.getOriginalTable()));
			runtimeContext.recordSqlChange(visitor);
			
			connection.commit();
		} catch (Throwable e) {
			connection.rollback();
			throw new SQLException(e);
		} finally {
			connection.setAutoCommit(true);
		}
		//@formatter:on

		return result;
	}
	

}
