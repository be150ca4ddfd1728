package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.SqlType;

import java.sql.SQLException;

public interface ITxcSQLExplain {
	
	public String getInputSql();

	/**
	 * Both name accessors can throw SQLException, so callers must handle it even when only reading
	 * the parsed statement.
	 */
	public String getTableName() throws SQLException;
	public String getTableNameAlias() throws SQLException;
	public SqlType getSqlType();

	/**
	 * True for statements that only read (or read with a lock), which run as a query.
	 */
	public Boolean isQuerySql() throws SQLException;

}
