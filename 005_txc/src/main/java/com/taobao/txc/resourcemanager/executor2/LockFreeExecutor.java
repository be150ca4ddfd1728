/*
 * Executor that adds nothing to BaseExecutor, so its statements follow BaseExecutor.execute:
 * skip-listed tables run directly, other statements go through the retry or direct path.
 */
package com.taobao.txc.resourcemanager.executor2;

import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;

public class LockFreeExecutor<T> extends BaseExecutor<T> {

	/**
	 * Hands all four collaborators unchanged to BaseExecutor.
	 */
	public LockFreeExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper st, ExecutorDelegate<T> delegate, SqlParser sqlParser) {
		super(connectionProvider, st, delegate, sqlParser);
	}

}
