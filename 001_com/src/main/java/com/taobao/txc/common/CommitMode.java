package com.taobao.txc.common;

/**
 * How a branch commits. AT branches commit their local transaction in phase one (the undo log is
 * dropped in phase two), MT branches commit in phase two, RT branches retry their SQL.
 */
public enum CommitMode {
    /**
     * These numbers are what valueOf(int) maps back, so they must stay unique. Any other number
     * gives null.
     */
    COMMIT_IN_PHASE1(1), COMMIT_IN_PHASE2(2), COMMIT_RETRY_MODE(3);

    private final int value;

    CommitMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown value.
     */
    public static CommitMode valueOf(int value) {
        for (CommitMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
