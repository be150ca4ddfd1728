/*
 * Published after each trial begin and rollback that succeeds while degraded. The count lets a
 * listener wait for several successes in a row before upgrading.
 */
package com.taobao.txc.client.event;

import com.taobao.txc.client.api.TxcApplicationContext;

/**
 * While degraded, a trial begin succeeded; continuousCount trials in a row have succeeded.
 */
public class TxcTransactionBeginCheckSuccessEvent extends TxcClientEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Value at publish time: 1 after the first success following a failure or a new degrade,
     * rising by one per further success.
     */
    private final int continuousCount;

    public TxcTransactionBeginCheckSuccessEvent(TxcApplicationContext source, int continuousCount) {
        super(source);
        this.continuousCount = continuousCount;
    }

    public int getContinuousCount() {
        return continuousCount;
    }

    @Override
    public String toString() {
        return "TxcTransactionBeginCheckSuccessEvent{continuousCount=" + continuousCount + "}";
    }
}
