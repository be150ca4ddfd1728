/*
 * Exception type whose constructors all funnel into the four-argument one, which sets message,
 * cause, numeric code and TxcErrCode type. wrap turns any Throwable into this type after logging
 * it.
 */
package com.taobao.txc.common.error;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.message.ResultCode;

/**
 * Unchecked exception carrying a numeric code and an TxcErrCode type; most constructors default the
 * code to the system-error category and the type to UnknownAppError.
 */
public class TxcException extends RuntimeException {
    private static final LoggerWrap logger = LoggerInit.logger;
    private final int errorCode;
    private final TxcErrCode errorType;

    /**
     * The only constructor here that takes a caller-chosen code; the type defaults to
     * UnknownAppError and there is no cause.
     */
    public TxcException(int code, String message) {
        this(null, message, code, TxcErrCode.UnknownAppError);
    }

    public TxcException() {
        this(TxcErrCode.UnknownAppError);
    }

    /**
     * Uses the type's errMessage as the message.
     */
    public TxcException(TxcErrCode errorType) {
        this(errorType.errMessage, errorType);
    }

    public TxcException(String message) {
        this(message, TxcErrCode.UnknownAppError);
    }

    public TxcException(String message, TxcErrCode errorType) {
        this(null, message, ResultCode.SYSTEMERROR.getValue(), errorType);
    }

    public TxcException(Throwable cause, String message, TxcErrCode errorType) {
        this(cause, message, ResultCode.SYSTEMERROR.getValue(), errorType);
    }

    /**
     * Copies the cause's message, so cause must be non-null because getMessage is called on it.
     */
    public TxcException(Throwable cause) {
        this(cause, cause.getMessage());
    }

    public TxcException(Throwable cause, String message) {
        this(cause, message, ResultCode.SYSTEMERROR.getValue(), TxcErrCode.UnknownAppError);
    }

    public TxcException(Throwable cause, String message, int code, TxcErrCode type) {
        super(message, cause);
        this.errorCode = code;
        this.errorType = type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public TxcErrCode getErrorType() {
        return errorType;
    }

    /**
     * Same as wrap(String, Throwable) with an empty message.
     */
    public static TxcException wrap(Throwable cause) {
        return wrap("", cause);
    }

    /**
     * Logs on every call, then returns cause itself when it is already this package's
     * TxcException, keeping its code and type. Anything else, including
     * com.taobao.txc.common.exception.TxcException, which is a different class, is wrapped with
     * the system-error code and UnknownAppError.
     */
    public static TxcException wrap(String message, Throwable cause) {
        logger.error(message, cause.getMessage(), cause);
        if (cause instanceof TxcException)
            return (TxcException) cause;
        else return new TxcException(cause, message);
    }
}
