package com.taobao.txc.resourcemanager.executor.api;

import java.sql.SQLException;

/**
 * One statement run chosen by ExecutorFactory. The arguments are handed unchanged to the
 * statement's ISqlExecutor, and its result is returned.
 */
public interface IExecutor<T> {

	/**
	 * T is the statement's own result. A query executor returns its ResultSet as T.
	 */
	public T execute(Object... args) throws SQLException;
}
