package com.taobao.txc.parser.api;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Txc result fetcher.
 *
 * @param <T>  type of command result
 */
public interface TxcResultFetcher<T> {
	/**
	 * execute runs on a plain Statement; getResultAt reads one result by its position.
	 */
	public T execute(Statement statement, Object... args) throws SQLException;
	public T getResultAt(int position);
}
