/*
 * Runs one SQL statement on the target JDBC connection, captures table images around it and
 * records the change in the connection's runtime context. execute picks one of three paths: tables
 * named in the skip-tables config run directly, an auto-commit connection goes through
 * executeInTransaction, and any other connection goes through executeWithContext. Both capture
 * paths call loadTableFromStatement before the statement and parseTable after it, so the parser
 * holds both states when recordSqlChange reads it.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.config.ConfigCache;
import com.taobao.txc.common.util.text.StringHelper;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AbstractTxcCallableStatement<T> extends BaseSqlExecutor<T> {
	
	public AbstractTxcCallableStatement(ITxcConnection connection, TxcStatement statementHolder,
			TxcResultFetcher<T> executor, TxcTableParser visitor) {
		super(connection, statementHolder, executor, visitor);
	}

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
		TxcRuntimeContext runtimeContext = connection.findRuntimeContext(null);
		// Turning auto-commit off makes the image reads, the statement and the commit one local
		// transaction. The finally block sets it back to true, which is the state execute checked
		// before choosing this path.
		connection.setAutoCommit(false);
		try {
			visitor.loadTableFromStatement(con, stmt);
			result = executor.execute(stmt, args);
			visitor.parseTable(con, stmt);
			runtimeContext.recordSqlChange(visitor);
			
			connection.commit();
		} catch (Throwable e) {
			// Any failure, including one from recordSqlChange, rolls all of it back and is
			// rethrown wrapped in SQLException.
			connection.rollback();
			throw new SQLException(e);
		} finally {
			connection.setAutoCommit(true);
		}
		//@formatter:on
		return result;
	}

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
		// There is no commit or rollback on this path, because the caller's open transaction
		// decides the outcome.
		try {
			visitor.loadTableFromStatement(con, stmt);
			result = executor.execute(stmt, args);
			visitor.parseTable(con, stmt);
			runtimeContext.recordSqlChange(visitor);
		}catch(Throwable e){
			throw new SQLException(e);
		}
		//@formatter:on
		return result;
	}
	
	@Override
	public T execute(Object... args) throws SQLException {
		//@formatter:off
		String table = this.getVisitor().getTableName();
		// The table name and the config value are both lowercased before matching. A table named
		// Txc_Group therefore matches the default TXC_GROUP entry and runs with no images and no
		// recorded change.
		String skipTables = ConfigCache.getConfigCached("com.taobao.txc.skip.tables", "TXC_GROUP");
		if (skipTables != null && StringHelper.matchesAnyLine(table.toLowerCase(), skipTables.toLowerCase())) {
			return this.getExecutor().execute(getStatementHolder().getTargetStatement(), args);
		} else if (this.getConnection().getAutoCommit()) {
			return executeInTransaction(args);
		} else {
			return executeWithContext(args);
		}
		//@formatter:on
	}

}
