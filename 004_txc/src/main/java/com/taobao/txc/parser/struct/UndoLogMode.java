package com.taobao.txc.parser.struct;

/**
 * Status written into the status column of a txc_undo_log row. The codes are stored in the
 * database, so do not renumber.
 */
public enum UndoLogMode {
    /**
     * 常规日志
     */
    COMMON_LOG(0),

    /**
     * 错误日志
     */
    ERROR_LOG(1),

    DELETED_LOG(2),

    /**
     * 事务状态日志: one row per db and server, written by TxcAtomDataSourceHelper.checkRtJournel
     */
    RT_JOURNEL(3),

    TABLE_MATA(9000 + 1);

    private final int value;

    UndoLogMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
