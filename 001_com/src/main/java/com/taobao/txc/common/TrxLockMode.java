package com.taobao.txc.common;

/**
 * Whether the server drops the row locks of a branch when the branch is rolled back.
 */
public enum TrxLockMode {
    /**
     * 1 and 0 match the isDelKey int kept in ContextStep2.
     */
    DELETE_TRX_LOCK(1), NOT_DELETE_TRX_LOCK(0);

    private final int value;

    TrxLockMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
