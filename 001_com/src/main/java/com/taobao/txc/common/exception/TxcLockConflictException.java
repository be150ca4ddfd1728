package com.taobao.txc.common.exception;

/**
 * A row lock needed by the branch is held by another global transaction. Callers may retry the
 * statement.
 */
public class TxcLockConflictException extends TxcException {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as the cause so a caller can still inspect it.
     */
    public TxcLockConflictException(Throwable cause) {
        super(cause);
    }

    public TxcLockConflictException(String message) {
        super(message);
    }
}
