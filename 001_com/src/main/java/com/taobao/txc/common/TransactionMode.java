package com.taobao.txc.common;

/**
 * The mode a resource manager channel was registered under.
 */
public enum TransactionMode {
    /**
     * getValue gives the number, and there is no lookup from a number back to a constant.
     */
    TXC_AT(1), TXC_MT(2);

    private final int value;

    TransactionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
