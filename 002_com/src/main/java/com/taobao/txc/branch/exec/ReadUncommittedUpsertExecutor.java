/*
 * Runs an insert-on-duplicate-update at the READ_UNCOMMITED level. It replaces the base class's
 * image capture with a FOR UPDATE query run before and after the statement. The skip-table check
 * and the auto-commit routing in AbstractTxcCallableStatement.execute still choose between the two
 * overrides. Unlike the READ_COMMITED upsert, neither path calls lock() on the tables, publishes
 * write keys or retries.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ReadUncommittedUpsertExecutor<T> extends AbstractTxcCallableStatement<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public ReadUncommittedUpsertExecutor(ITxcConnection connection, TxcStatement statementHolder,
			TxcResultFetcher<T> executor, TxcTableParser visitor) {
		super(connection, statementHolder, executor, visitor);
		logger.info(describe());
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

		Connection con = connection.getTargetConnection();
		Statement stmt = statementHolder.getTargetStatement();
		// The context is fetched before auto-commit is changed and outside the try, so a failure
		// here propagates unwrapped and nothing is rolled back.
		TxcRuntimeContext runtimeContext = connection.findRuntimeContext(null);
		connection.setAutoCommit(false);
		try {
			// The same query is loaded twice: the current table gets the rows as they were before
			// the statement and the original table the rows after it, and recordSqlChange reads
			// both.
			String rs = visitor.getWhereClause() + visitor.buildSqlFromStatement(stmt) + " FOR UPDATE";
			visitor.setCurrentTable(visitor.loadTable(con, rs));
			result = executor.execute(stmt, args);
			visitor.setOriginalTable(visitor.loadTable(con, rs));
			runtimeContext.recordSqlChange(visitor);
			
			// The commit closes the local transaction opened above. A failure in the reads, the
			// statement or the recording rolls all of it back instead.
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
		TxcRuntimeContext runtimeContext = connection.getRuntimeContext();
		// On this path the caller's transaction is left open, and the only handling of errors is
		// wrapping them in SQLException.
		try {
			String rs = visitor.getWhereClause() + visitor.buildSqlFromStatement(stmt) + " FOR UPDATE";
			visitor.setCurrentTable(visitor.loadTable(con, rs));
			result = executor.execute(stmt, args);
			visitor.setOriginalTable(visitor.loadTable(con, rs));
			runtimeContext.recordSqlChange(visitor);
		}catch(Throwable e){
			throw new SQLException(e);
		}
		//@formatter:on
		return result;
	}



}
