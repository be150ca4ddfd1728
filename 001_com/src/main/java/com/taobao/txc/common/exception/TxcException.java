package com.taobao.txc.common.exception;

import com.taobao.txc.common.message.ResultCode;

/**
 * Unchecked exception of the client. It carries the result code the server answered with (or
 * SYSTEMERROR) and a TxcErrCode for the log.
 */
public class TxcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Always set. Constructors that take no result use ResultCode.SYSTEMERROR.
     */
    private final int result;
    private final TxcErrCode errcode;

    public TxcException() {
        this(TxcErrCode.UnknownAppError);
    }

    public TxcException(TxcErrCode errcode) {
        // The error code's errMessage becomes the exception message.
        this(null, errcode.errMessage, ResultCode.SYSTEMERROR.getValue(), errcode);
    }

    public TxcException(String message) {
        this(null, message, ResultCode.SYSTEMERROR.getValue(), TxcErrCode.UnknownAppError);
    }

    public TxcException(String message, TxcErrCode errcode) {
        this(null, message, ResultCode.SYSTEMERROR.getValue(), errcode);
    }

    public TxcException(int result, String message) {
        this(null, message, result, TxcErrCode.UnknownAppError);
    }

    public TxcException(Throwable cause) {
        // A null cause gives a null message rather than throwing.
        this(cause, cause == null ? null : cause.getMessage());
    }

    public TxcException(Throwable cause, String message) {
        this(cause, message, ResultCode.SYSTEMERROR.getValue(), TxcErrCode.UnknownAppError);
    }

    public TxcException(Throwable cause, String message, TxcErrCode errcode) {
        this(cause, message, ResultCode.SYSTEMERROR.getValue(), errcode);
    }

    public TxcException(Throwable cause, String message, int result, TxcErrCode errcode) {
        super(message, cause);
        this.result = result;
        this.errcode = errcode;
    }

    /**
     * The result code: a ResultCode value from the server, SYSTEMERROR otherwise.
     */
    public int getResult() {
        return result;
    }

    public TxcErrCode getErrcode() {
        return errcode;
    }

    /**
     * A TxcException is returned as it is; anything else is wrapped, keeping its message.
     */
    public static TxcException nestedException(Throwable t) {
        // Nothing is wrapped twice, so an existing TxcException keeps its result and errcode. A
        // null t becomes a TxcException with a null cause and a null message.
        if (t instanceof TxcException) {
            return (TxcException) t;
        }
        return new TxcException(t);
    }
}
