/*
 * Reports a failed global begin together with its exception, error code and run length.
 */
package com.taobao.txc.client.event;

import com.taobao.txc.client.api.TxcApplicationContext;

/**
 * A global transaction could not be begun.
 */
public class TxcTransactionBeginFailureEvent extends TxcClientEvent {
    private static final long serialVersionUID = 1L;

    /**
     * The field holds a reference, so later changes to the context show through
     * getExceptionContext.
     */
    private final TxcClientExceptionContext exceptionContext;

    public TxcTransactionBeginFailureEvent(TxcApplicationContext source, TxcClientExceptionContext exceptionContext) {
        super(source);
        this.exceptionContext = exceptionContext;
    }

    public TxcClientExceptionContext getExceptionContext() {
        return exceptionContext;
    }

    @Override
    public String toString() {
        return "TxcTransactionBeginFailureEvent{" + exceptionContext + "}";
    }
}
