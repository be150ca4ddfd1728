/*
 * Contract for storing undo log entries one at a time or as a list, removing a single entry, and
 * updating a status.
 */
package com.taobao.txc.resourcemanager.contract;

import com.taobao.txc.common.ContextStep2;

import java.sql.SQLException;
import java.util.List;

public interface UndoLogWriter {

    void recordUndoLog(ContextStep2 undoLog) throws SQLException;

    void recordUndoLogs(List<ContextStep2> undoLogs) throws SQLException;

    void removeUndoLog(ContextStep2 undoLog) throws SQLException;

  void updateStatus(Integer integer);
}
