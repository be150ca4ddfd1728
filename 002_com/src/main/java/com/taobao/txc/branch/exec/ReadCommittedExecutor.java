/*
 * Runs reads under a read-committed rule inside a distributed transaction. Plain selects in
 * autocommit mode and all non-select commands go straight to the fetcher. The other selects are
 * rerun as locking queries under a savepoint, and the touched rows are loaded into a TxcTable and
 * described on the connection. A lock conflict rolls back to the savepoint and retries through
 * RetryBackoff, which gives up once its retry budget runs out.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.common.sql.CommandType;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.meta.SqlMeta;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class ReadCommittedExecutor <T> extends SqlExecutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public ReadCommittedExecutor(ITxcConnection _conn, TxcStatement _handler,
			TxcResultFetcher<T> executor, TxcTableParser p) {
		super(_conn, _handler, executor, p);
		logger.info(getSql());
	}

	@Override
	public T execute(Object... args) throws SQLException {
		final TxcTableParser p = getParser();
		final ITxcConnection _conn = getConnection();
		final TxcStatement _handler = getStatement();
		final TxcResultFetcher<T> executor = getFetcher();
		
		final Connection dest = _conn.getTargetConnection();
        final Statement targetStmt = _handler.getTargetStatement();
        final SqlMeta meta = p.getSqlMeta();
		final CommandType type = p.getSqlTypeOf();
        
        final RetryBackoff retryBackoff = new RetryBackoff();
		
		// check autocommit
		switch(type) {
		case SELECT:
		case SELECT_UNION:
			// Share locks and savepoints need an open local transaction; an autocommit read runs plainly.
			if (dest.getAutoCommit()) return executor.execute(targetStmt, args);
			break;
		case SELECT_FOR_UPDATE:
			if (dest.getAutoCommit()) throw new SQLException("txc ReadCommited level should set autocommit false first.");
			break;
		default:
			// Every command type besides the three selects runs without any locking or savepoint.
			return executor.execute(targetStmt, args);
		}
		
		String selectSql = null;
		switch (type)
		{
		case SELECT:
		case SELECT_UNION:
			// The appended MySQL share-lock clause makes the read wait for rows that other writers
			// hold locked.
			selectSql = p.getSelectSql() + " LOCK IN SHARE MODE";
			break;
		case SELECT_FOR_UPDATE:
			selectSql = p.getSelectSql();						
			break;
		}
		Object result = null;
		
		Savepoint save_p = null;
        while(true)
        {
        	try {
        		// A fresh savepoint on each pass lets a conflict undo only this attempt's locks,
        		// leaving earlier work in the local transaction in place.
        		save_p = dest.setSavepoint();
                result = targetStmt.executeQuery(selectSql);
                
                // record the selected rows and register the parser for them
				TxcTable table = new TxcTable();
				table.setSqlMeta(meta);
				table.setTableName(meta.getTableName());
				table.setAlias(meta.getAlias() );
				table.setTableMeta(meta.getTableMeta());
				table.load(dest, p.getWhereClause() + p.buildSqlFromStatement((Statement) null));
				String ruleName = _conn.describeTable(table);
				if (type == CommandType.SELECT_FOR_UPDATE) {
					_conn.putTableParser(ruleName, p);					
				} else {
					_conn.removeTableParser(ruleName, p);										
				}
            	break;
            }//retry for lock conflict
            catch(TxcLockConflictException retryEx)
            {
            	dest.rollback(save_p);
            	// backOff either sleeps briefly or throws TxcException once retries are exhausted.
            	// That exception leaves the loop unwrapped, because a catch block is not covered
            	// by its sibling catch.
            	retryBackoff.backOff(retryEx);
            }
            catch(Throwable e)
            {
            	logger.error("AT mode ", e.getMessage(), e);
            	throw new SQLException(e);
            }
            finally {
            	// Runs on success, on a retry and on failure, so every savepoint set in the loop
            	// is released.
            	dest.releaseSavepoint(save_p);
            }
        }

		// Rewinds the cursor so the caller reads the locked result from its first row.
		if (result != null) ((ResultSet)result).beforeFirst();
        return (T) (result == null ? null : (ResultSet) result);
	}

}
