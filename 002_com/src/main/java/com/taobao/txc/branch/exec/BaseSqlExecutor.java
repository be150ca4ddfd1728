/*
 * Holds the connection, statement holder, result fetcher and parser for one statement. Used on its
 * own, it is the plain fallback operation and only runs the fetcher on the target statement.
 * Subclasses read these collaborators through the getters and add image capture around that same
 * call.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcBatchOperation;
import com.taobao.txc.parser.api.TxcDataSource;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import lombok.SneakyThrows;

import java.sql.SQLException;

public class BaseSqlExecutor<T> implements TxcBatchOperation<T> {

	private final TxcTableParser visitor;
	private final TxcDataSource dataSource;
	private final ITxcConnection connection;
	private final TxcStatement statementHolder;
	private final TxcResultFetcher<T> executor;

	public BaseSqlExecutor(ITxcConnection connection, TxcStatement statementHolder, TxcResultFetcher<T> executor,
			TxcTableParser visitor) {
		this.statementHolder = statementHolder;
		this.connection = connection;
		this.dataSource = connection.getTxcDataSource();
		this.executor = executor;
		this.visitor = visitor;
	}

	/**
	 * SneakyThrows lets the SQLException from getAutoCommit escape without a throws clause. %B
	 * prints the flag as TRUE or FALSE.
	 */
	@SneakyThrows
	public String describe() {
		return String.format("[xid:%d] [AutoCommit=%B] [db:%s] [sql:%s]", TxcContext.getCurrentXid(),
				this.getConnection().getAutoCommit(), this.getConnection().getTxcDataSource().getJdbcUrl(),
				this.getStatementHolder().getSql());
	}

	@Override
	public T execute(Object... args) throws SQLException {
		return executor.execute(statementHolder.getTargetStatement(), args);
	}

	/**
	 * @return the connection
	 */
	public ITxcConnection getConnection() {
		return connection;
	}

	/**
	 * @return the statementHolder
	 */
	public TxcStatement getStatementHolder() {
		return statementHolder;
	}

	/**
	 * @return the sqlVisitor
	 */
	public TxcTableParser getVisitor() {
		// The fallback built by ExecutionInvoker passes a null parser, so only code that calls
		// getVisitor fails with TxcException. execute in this class never calls it.
		if (this.visitor == null) {
			throw new TxcException("sqlVisitor is null");
		}
		return visitor;
	}


	/**
	 * @return the executor
	 */
	public TxcResultFetcher<T> getExecutor() {
		return executor;
	}

}
