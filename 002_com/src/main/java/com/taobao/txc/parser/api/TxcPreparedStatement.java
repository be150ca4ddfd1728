/*
 * Prepared statement variant of TxcStatement that also yields its PlaceholderMap statement
 * context.
 */
package com.taobao.txc.parser.api;

import com.taobao.txc.parser.insert.PlaceholderMap;

import java.sql.PreparedStatement;

public interface TxcPreparedStatement extends TxcStatement,PreparedStatement {
	public PlaceholderMap getStatementContext();
}
