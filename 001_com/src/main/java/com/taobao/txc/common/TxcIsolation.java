package com.taobao.txc.common;

/**
 * Global lock isolation read from the rule "txc.globallock": 1 read uncommitted, 2 read committed,
 * 3 repeatable, 4 serializable.
 */
public enum TxcIsolation {
    READ_UNCOMMITED(1), READ_COMMITED(2), REPEATABLE(3), SERIALIZABLE(4);

    private final int value;

    TxcIsolation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown number gives READ_UNCOMMITED, the default level.
     */
    public static TxcIsolation valueOf(int value) {
        for (TxcIsolation iso : values()) {
            if (iso.value == value) {
                return iso;
            }
        }
        // Never null, unlike CommitMode.valueOf. For example, 0 and 5 both give READ_UNCOMMITED.
        return READ_UNCOMMITED;
    }
}
