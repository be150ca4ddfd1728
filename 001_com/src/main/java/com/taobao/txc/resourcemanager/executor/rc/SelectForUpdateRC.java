/*
 * Runs SELECT ... FOR UPDATE and checks read locks on the rows it selects. It runs the user's
 * query, re-reads the matching rows into a table built from cached metadata and derives keys from
 * them. The connection then queries read locks for those keys. A lock conflict rolls back to a
 * savepoint and retries after a spin-lock sleep; other errors become SQLException. Auto-commit is
 * turned off around the loop when it was on and restored afterwards, and the query result of the
 * successful attempt is returned.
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

/**
 * 
 * select ... for update 重试
 * 
 *
 */
public class SelectForUpdateRC<T> extends AtExecutorRC<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    public SelectForUpdateRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

    @Override
    public T execute(Object... args) throws SQLException {

        // The cast requires a select visitor; any other visitor type fails here with
        // ClassCastException.
        ITxcSelectVisitor sqlVisitor = (ITxcSelectVisitor) this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
        
        Connection conn = txcConn.getTargetConnection();
        Statement statement = txcSt.getTargetStatement();

        TxcTableMeta tableMeta = TxcMetaCache.getTableMeta(sqlVisitor, txcConn);

        ResultSet rs = null;

        //lock retry
        Savepoint sp = null;
        SpinLockHelper sh = new SpinLockHelper();
        // The original setting is saved so that the finally block restores auto-commit only when
        // this method changed it.
        boolean originalAutoCommit = conn.getAutoCommit();
        try {
            if(originalAutoCommit){
            	conn.setAutoCommit(false);
            }
            // The savepoint is taken once before the loop, so every retry rolls back to the same
            // point, before the first attempt's query.
            sp  = conn.setSavepoint();
            while (true) {
                try {
                    rs = statement.executeQuery(sqlVisitor.getUserSql0());
					TxcTable thisTable = new TxcTable();
					thisTable.setTableMeta(tableMeta);
					thisTable.setTableName(tableMeta.getTableName());
					thisTable.setAlias(tableMeta.getAlias());
					thisTable.setSchemaName(tableMeta.getSchemaName());
					
		            // The rows are re-read with a select * under the user's WHERE condition, built
		            // without a statement.
		            String sqlSelectAll = sqlVisitor.getSelectSql(true) + sqlVisitor.getWhereCondition((ITxcStatement) null);//select * from ... where [CONDITION]
		            
		            thisTable.addLines(txcConn, sqlSelectAll);

		            String writeKeys  = txcConn.getWriteKeys(thisTable);

		            // A conflict raised by the read-lock query sends control to the
		            // rollback-and-sleep branch, and the loop runs the query again.
		            txcConn.queryReadLocks(txcSt,writeKeys,sqlVisitor);  
                    break;
                } catch (TxcLockConflictException e) {
                    conn.rollback(sp);
                    sh.sleep(e);
                } catch (Throwable e) {
                    logger.error("AT mode ", e.getMessage(), e);
                    throw new SQLException(e);
                }
            }

        } finally {
            conn.releaseSavepoint(sp);
            if(originalAutoCommit){
            	conn.setAutoCommit(originalAutoCommit);
            }
        }
        // The result set is returned through an unchecked cast to T.
        return rs == null ? null : (T) rs;
    }
}
