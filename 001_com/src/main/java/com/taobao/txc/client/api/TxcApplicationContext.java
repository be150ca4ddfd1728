package com.taobao.txc.client.api;

/**
 * The running txc client as the event listeners see it. A degraded client runs annotated and
 * template work without global transactions until the server is back.
 */
public interface TxcApplicationContext {

    boolean isTxcDegraded();

    /**
     * In TxcApplicationContextImpl, setting the current state again does nothing.
     */
    void setTxcDegraded(boolean degraded);
}
