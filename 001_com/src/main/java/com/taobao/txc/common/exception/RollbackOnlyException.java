package com.taobao.txc.common.exception;

/**
 * Thrown by commit when the transaction was marked rollback-only; the caller has to roll back.
 */
public class RollbackOnlyException extends TxcException {
    private static final long serialVersionUID = 1L;

    /**
     * Through TxcException(String), the result code is SYSTEMERROR and the errcode is
     * UnknownAppError.
     */
    public RollbackOnlyException() {
        super("the transaction has been marked as rollback only");
    }

    public RollbackOnlyException(String message) {
        super(message);
    }
}
