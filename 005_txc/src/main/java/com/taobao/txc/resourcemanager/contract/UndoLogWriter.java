package com.taobao.txc.resourcemanager.contract;

import com.taobao.txc.common.UndoLogRecord;

import java.sql.SQLException;
import java.util.List;

/**
 * Writes and removes undo log records used to roll back branch changes.
 */
public interface UndoLogWriter {

    void recordUndoLog(UndoLogRecord undoLog) throws SQLException;

    /**
     * Writes several records in one call instead of one at a time.
     */
    void recordUndoLogs(List<UndoLogRecord> undoLogs) throws SQLException;

    void removeUndoLog(UndoLogRecord undoLog) throws SQLException;

  void updateStatus(Integer integer);
}
