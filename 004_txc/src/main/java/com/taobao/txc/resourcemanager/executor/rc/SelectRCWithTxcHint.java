/*
 * Serves a SELECT carrying a read-committed TXC hint inside a caller's open local transaction. It
 * reads the matching rows, checks the global locks on their keys, and only then returns a fresh
 * result set of those rows, selected by primary key. Each attempt runs under a savepoint, so a
 * lock conflict undoes just that attempt, waits, and repeats the whole sequence.
 */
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

public class SelectRCWithTxcHint<T> extends AtExecutorRC<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
    public SelectRCWithTxcHint(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }

    @Override
    public T execute(Object ... args)throws SQLException {
    	ITxcSelectVisitor sqlVisitor = (ITxcSelectVisitor)this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
	    
		Connection conn = txcConn.getTargetConnection();
		Statement statement = txcSt.getTargetStatement();
		TxcTableMeta tableMeta = TxcMetaCache.getTableMeta(sqlVisitor, txcConn);
		// This check runs after the metadata lookup. Savepoints need an open local transaction, so
		// autocommit must already be off.
		if(conn.getAutoCommit()) {
			throw new SQLException("txc ReadCommited level should set autocommit false first.");
		}
		
		ResultSet rs0 = null;
		ResultSet rs = null;
		Savepoint sp = null;
		SpinLockHelper sh = new SpinLockHelper();
		while(true) {
			try {
				sp = conn.setSavepoint();
				// The result of this first run is only closed in finally; it is never returned.
				rs = statement.executeQuery(sqlVisitor.getUserSql0());	//执行一遍用户sql
				TxcTable thisTable = new TxcTable();
				thisTable.setTableMeta(tableMeta);
				thisTable.setTableName(tableMeta.getTableName());
				thisTable.setAlias(tableMeta.getAlias());
				thisTable.setSchemaName(tableMeta.getSchemaName());
			    String sqlSelectAll = sqlVisitor.getSelectSql() + sqlVisitor.getWhereCondition((ITxcStatement) null);
				thisTable.addLines(txcConn, sqlSelectAll);
				String writeKeys = txcConn.getWriteKeys(thisTable);
				// A TxcLockConflictException here means another global transaction holds one of
				// these keys.
				txcConn.queryReadLocks(txcSt, writeKeys, sqlVisitor);
				
				// The rows returned to the caller are those found before the lock check, selected
				// again by their primary key values.
				rs0 = statement.executeQuery(sqlVisitor.getSelectSqlByPK(thisTable));			//执行第二边获取结果集
			} catch(TxcLockConflictException tlce) {
				// Undoes only this attempt's work; earlier statements of the caller's transaction
				// stay.
				conn.rollback(sp);
				sh.sleep(tlce);
				continue;
			} catch (Throwable e) {
		        logger.error("AT mode ", e.getMessage(), e);
		        throw new SQLException(e);
		    } finally {
		    	// Runs on every pass, including after a conflict's continue, so each savepoint is
		    	// released and each first result set closed before the next attempt.
		    	conn.releaseSavepoint(sp);
				if(rs != null) {
					rs.close();
				}
            } 
			break;
		} 
		// The caller owns the returned result set and must close it.
		return rs0 == null ? null : (T)rs0;
    }
 
}
