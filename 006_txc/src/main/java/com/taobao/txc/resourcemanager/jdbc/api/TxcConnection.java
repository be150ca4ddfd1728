/*
 * Connection contract for the transaction layer that extends java.sql.Connection. It adds access
 * to the raw connection and its TxcDataSource, several ways to get a TxcRuntimeContext from SQL
 * text, parsing of a TxcStatement with an ITxcVisitor, lock acquisition by a string key, and SQL
 * resolution.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

import java.sql.Connection;
import java.sql.SQLException;

public interface TxcConnection extends Connection {

    Connection getRawConnection();

    TxcDataSource getDataSource();

    TxcRuntimeContext getRuntimeContext();

    /**
     * The three methods that take SQL text all produce a TxcRuntimeContext; unlike
     * getRuntimeContext they can fail with SQLException.
     */
    TxcRuntimeContext createRuntimeContext(String sql) throws SQLException;

    TxcRuntimeContext loadRuntimeContext(String sql) throws SQLException;

    TxcRuntimeContext resolveRuntimeContext(String sql) throws SQLException;

    String getTableKey(TxcTable table);

    void parseStatement(TxcStatement stmt, final String sqlKey, ITxcVisitor parser) throws SQLException;

    void updateAutoCommit(boolean autoCommit) throws SQLException;

    void acquireLock(final TxcRuntimeContext ctx, String lockKey) throws SQLException;

    /**
     * Takes the connection as a separate argument from the receiver, so an implementation can
     * resolve SQL against a connection other than itself.
     */
    String resolveSql(TxcConnection connection, final String sqlText);

    int executeForInt(String sql, int first, int second) throws SQLException;

    TxcDbType getLockManager();
}
