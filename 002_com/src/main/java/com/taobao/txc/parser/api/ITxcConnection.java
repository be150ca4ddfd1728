package com.taobao.txc.parser.api;

import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface for TXC enabled connection.
 */
public interface ITxcConnection extends Connection {
	/**
	 * Get the wrapped connection.
	 * @return Underlying connection object.
	 */
	public Connection getTargetConnection();

	/**
	 * Get the Txc data source.
	 * @return The associated TXC data source.
	 */
	public TxcDataSource getTxcDataSource();

	/**
	 * Translate the exception to SQLException
	 * @param e The source exception
	 * @return Translated SQLException.
	 */
	public SQLException translateException(Throwable e) throws SQLException;

	/**
	 * Get the runtime context.
	 * @return Runtime context.
	 */
	public TxcRuntimeContext getRuntimeContext();

	/**
	 * Find the runtime context for a SQL statement.
	 * @param sql SQL statement.
	 * @return The runtime context associated to the specified statement.
	 */
	public TxcRuntimeContext findRuntimeContext(String sql) throws SQLException;

	/**
	 * Find the runtime context for a table.
	 * @param tableName name of the table
	 * @return The runtime context associated to the table.
	 */
	TxcRuntimeContext findRuntimeContextByTable(String tableName) throws SQLException;

	/**
	 * Returns a text form of the given table.
	 */
	public String describeTable(TxcTable table);

	/**
	 * Each inner list is one group of fields, the same shape that TxcTableParser.getFieldGroups
	 * returns.
	 */
	public String buildSql(String from, List<List<TxcField>> fieldGroups);

	/**
	 * Registers a parser under a table name; this can fail with SQLException.
	 */
	public void putTableParser(String tableName, TxcTableParser tableParser) throws SQLException;

	/**
	 * Takes both the table name and the parser registered for it.
	 */
	public  void removeTableParser(String tableName, TxcTableParser tableParser) throws SQLException;
}
