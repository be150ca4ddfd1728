/*
 * Declares branch log operations: commit one ContextStep2 or a list of them, roll one back, delete
 * undo logs for one or many through a given connection, and remove logs older than a day count.
 */
package com.taobao.txc.resourcemanager.executor.api;

import com.taobao.txc.common.ContextStep2;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;
import java.util.List;

public interface ITxcLogManager {
	public void branchCommit(ContextStep2 cs2) throws SQLException;
	public void branchCommit(List<ContextStep2> list2) throws SQLException;
	public void branchRollback(ContextStep2 cs2) throws SQLException;
    public void cleanOldTxcLog(Integer daysAgo) throws SQLException;
	public void deleteUndoLog(ContextStep2 cs2, ITxcConnection conn) throws SQLException;
	public void deleteUndoLog(List<ContextStep2> list2, ITxcConnection conn) throws SQLException;
}
