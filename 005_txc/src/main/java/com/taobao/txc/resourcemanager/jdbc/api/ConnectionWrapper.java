/*
 * Declares a JDBC Connection that also exposes its raw connection, its wrapping data source, a
 * resource manager and per-SQL or per-table runtime contexts. It adds hooks to route a statement
 * through a parser visitor, bind a context to SQL, build SQL and lock rows. Implementations decide
 * how each step is done.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.ResourceManager;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionWrapper extends Connection {
    public Connection getRawConnection();
    public DataSourceWrapper getDataSource();
    public TxcRuntimeContext getContext();
    public TxcRuntimeContext getRuntimeContext(String sql) throws SQLException;
    public TxcRuntimeContext getTableContext(String table) throws SQLException;
    public String getShardTableName(TxcTable table);
    public void routeStatement(StatementWrapper stmt, String sql, ITxcVisitor parser) throws SQLException;
    public void bindContext(TxcRuntimeContext context, String sql) throws SQLException;
    public String buildSql(ConnectionWrapper connection, String sql);
    /**
     * Takes separate query and lock timeouts and returns an int count.
     */
    public int lockRows(String sql, int queryTimeout, int lockTimeout) throws SQLException;
    public ResourceManager getResourceManager();


}
