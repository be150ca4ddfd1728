package com.taobao.txc.parser.api;

import java.sql.Statement;

/**
 * Base Txc enabled statement interface, defines additional methods and fields needed.
 */
public interface TxcStatement extends Statement {
	/**
	 * Get the target statement instance.
	 * @return target statement instance.
	 */
	public Statement getTargetStatement();

	/**
	 * Get the SQL for this statement.
	 * @return SQL string for this statement
	 */
	public String getSql();
}
