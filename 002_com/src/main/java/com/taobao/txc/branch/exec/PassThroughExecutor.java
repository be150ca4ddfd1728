/*
 * Runs a statement exactly as given: the constructor logs its SQL, and execute hands the target
 * statement and arguments straight to the fetcher, with no savepoint, lock query or retry around
 * it.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;

import java.sql.SQLException;

public class PassThroughExecutor<T> extends AbstractTxcCallableStatement<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public PassThroughExecutor(ITxcConnection _conn, TxcStatement _handler,
			TxcResultFetcher<T> executor, TxcTableParser p) {
		super(_conn, _handler, executor, p);
		logger.info(getSql());
	}

	@Override
	public T execute(Object... params) throws SQLException {
		// Any SQLException from the fetcher reaches the caller unchanged.
		return this.getFetcher().execute(getStatement().getTargetStatement(), params);
	}

}
