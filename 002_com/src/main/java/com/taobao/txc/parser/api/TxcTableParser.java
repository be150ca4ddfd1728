/*
 * Contract for a per-table parser that reads table images through a JDBC connection, either by
 * table name or from an executed statement, and keeps a current and an original TxcTable. From
 * that state it can produce SQL: a select statement, a where clause, a query built from an
 * original table, and the field groups. Parsed SqlMeta, a PlaceholderMap statement context and a
 * TxcConfig supply the SQL type, database and schema details it works with.
 */
package com.taobao.txc.parser.api;

import com.taobao.txc.common.sql.SqlType;
import com.taobao.txc.parser.meta.SqlMeta;
import com.taobao.txc.parser.insert.PlaceholderMap;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public interface TxcTableParser{
	public TxcTable loadTable(Connection connection, String tableName) throws SQLException;
	public TxcTable loadTableFromStatement(Connection connection,Statement aStmt) throws SQLException;
	public TxcTable getCurrentTable();
	public void setCurrentTable(TxcTable table);
	public TxcTable parseTable(Connection connection, Statement aStmt) throws SQLException;
	public TxcTable getOriginalTable();
	public void setOriginalTable(TxcTable originalTable);
	public String getSchemaName();
	public String getSelectSql() throws SQLException ;
	public String getWhereClause();
	public String buildSqlFromStatement(Statement aStmt) throws  SQLException;
	public String buildQuery(TxcTable originTable) throws SQLException;
	public List<List<TxcField>> getFieldGroups()  throws SQLException;
	
	public void setStatementContext(PlaceholderMap statementContext);
	public String getTableName();

	/**
	 * get sql type.
	 */
	public SqlType getSqlTypeOf();
	public String getDatabaseName();


	/** get Txc Config*/
	public TxcConfig getRuntimeConfig();

	public SqlMeta getSqlMeta();

	public void setSqlMeta(SqlMeta parsedSql);
}
