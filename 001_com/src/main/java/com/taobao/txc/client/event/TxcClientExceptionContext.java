/*
 * Mutable report of a client failure, carried inside failure events such as
 * TxcTransactionBeginFailureEvent.
 */
package com.taobao.txc.client.event;

import com.taobao.txc.common.exception.TxcErrCode;

/**
 * What went wrong: the exception, its error code, and how many times in a row it happened.
 */
public class TxcClientExceptionContext {
    /**
     * Consecutive occurrences of the failure; 0 until set.
     */
    private int continuousCount;
    /**
     * Typed Object, so any value fits; toString prints it by concatenation, giving "null" when
     * unset.
     */
    private Object exceptionObject;
    /**
     * Defaults to UnknownAppError, so an unset code still prints as "[0001] unknown error".
     */
    private TxcErrCode errCode = TxcErrCode.UnknownAppError;

    public int getContinuousCount() {
        return continuousCount;
    }

    public void setContinuousCount(int continuousCount) {
        this.continuousCount = continuousCount;
    }

    public Object getExceptionObject() {
        return exceptionObject;
    }

    public void setExceptionObject(Object exceptionObject) {
        this.exceptionObject = exceptionObject;
    }

    public TxcErrCode getErrCode() {
        return errCode;
    }

    public void setErrCode(TxcErrCode errCode) {
        this.errCode = errCode;
    }

    @Override
    public String toString() {
        return "TxcClientExceptionContext{continuousCount=" + continuousCount + ", errCode=" + errCode
                + ", exception=" + exceptionObject + "}";
    }
}
