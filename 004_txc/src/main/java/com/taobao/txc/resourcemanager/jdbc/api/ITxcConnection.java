package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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
     * Registers like registTrxBranchWithLocks, and waits and tries again while the locks are held
     * by another global transaction.
     */
    TxcRuntimeContext registTrxBranchWithLocksRetry(String writeKeys) throws SQLException;

    void reportBranchStatus(boolean status) throws SQLException;

    /**
     * "table:k1,k2" from the key values of each row, a composite key joined with '+'; null for no
     * rows.
     */
    String getWriteKeys(String tableName, List<List<TxcField>> pks) throws SQLException;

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
