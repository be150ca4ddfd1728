package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * implements JDBC dirver Connection
 *
 */
public interface ITxcConnection extends Connection {

    Connection getTargetConnection() throws SQLException;

    ITxcDataSource getTxcDataSource() throws SQLException;

    TxcRuntimeContext getTxcRuntimeContext() throws SQLException;

    TxcRuntimeContext registTrxBranch(String businessKey) throws SQLException;

    TxcRuntimeContext registTrxBranchWithLocks(String writeKeys) throws SQLException;

    /**
     * Returns null when the table has no rows.
     */
    String getWriteKeys(TxcTable table) throws SQLException;

    void queryReadLocks(ITxcStatement st, String writeKeys, ITxcVisitor sqlVisitor) throws SQLException;

    void flushUndoLog(TxcRuntimeContext context, String keyword) throws SQLException;

    String getUndoLog(ITxcConnection innerCon, String xid) throws SQLException, IOException;

    int cleanOldUndoLog(String dbName,int interval ,int batchSize) throws SQLException;

    TxcDbType getDsType() throws SQLException;
}
