package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcSelectVisitor;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * 
 * select 读已提交（txc hint）
 * 
 * A plain SELECT that a read-committed hint asks to see committed data only. The rows the query
 * reads are checked against the global locks, and only then read again by primary key, so no row
 * written by an unfinished global transaction is returned. It needs an open local transaction.
 */
public class SelectRCWithTxcHint<T> extends AtExecutorRC<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    public SelectRCWithTxcHint(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

    /**
     * Each attempt rolls back only to its own savepoint on a lock conflict and retries after a
     * wait. The caller gets the result of the read by primary key, not of the first query.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T execute(Object... args) throws SQLException {

        ITxcSelectVisitor sqlVisitor = (ITxcSelectVisitor) this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();

        Connection conn = txcConn.getTargetConnection();
        Statement statement = txcSt.getTargetStatement();
        TxcTableMeta tableMeta = TxcMetaCache.getTableMeta(sqlVisitor, txcConn);
        // A savepoint per attempt is needed, which requires autocommit off.
        if (conn.getAutoCommit()) {
            throw new SQLException("txc ReadCommited level should set autocommit false first.");
        }

        ResultSet rs0 = null;
        ResultSet rs = null;
        Savepoint sp = null;
        SpinLockHelper sh = new SpinLockHelper();
        while (true) {
            try {
                sp = conn.setSavepoint();
                // This result is only closed; the rows returned come from the read by primary key.
                rs = statement.executeQuery(sqlVisitor.getUserSql0());
                TxcTable thisTable = new TxcTable();
                thisTable.setTableMeta(tableMeta);
                thisTable.setTableName(tableMeta.getTableName());
                thisTable.setAlias(tableMeta.getAlias());
                thisTable.setSchemaName(tableMeta.getSchemaName());
                String sqlSelectAll = sqlVisitor.getSelectSql() + sqlVisitor.getWhereCondition((ITxcStatement) null);
                thisTable.addLines(txcConn, sqlSelectAll);
                String readKeys = txcConn.getWriteKeys(thisTable);
                txcConn.queryReadLocks(txcSt, readKeys, sqlVisitor);

                rs0 = statement.executeQuery(sqlVisitor.getSelectSqlByPK(thisTable));
            } catch (TxcLockConflictException e) {
                conn.rollback(sp);
                sh.sleep(e);
                continue;
            } catch (Throwable e) {
                logger.error("AT mode ", e.getMessage(), e);
                throw new SQLException(e);
            } finally {
                // Runs on retry too, so each attempt releases its savepoint and closes its first
                // result set.
                conn.releaseSavepoint(sp);
                if (rs != null) {
                    rs.close();
                }
            }
            break;
        }
        return rs0 == null ? null : (T) rs0;
    }
}
