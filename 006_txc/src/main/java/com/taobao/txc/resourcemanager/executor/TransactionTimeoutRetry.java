/*
 * Limits lock-conflict retries to the per-vgroup count from configuration, sleeping a growing 10,
 * 20, up to 100 ms between tries.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.impl.RpcClient;

public class TransactionTimeoutRetry {

    private int backoffMillis = 10;

    private int remainingRetries = TxcConfigHolder.getInstance().getRetryTimesWhenLockConflict(RpcClient.getVgroup());

    public void backoffOrThrow(Exception original) {
        // With three retries, calls one to three sleep 10, 20 and 30 ms; the fourth throws.
        if (--remainingRetries < 0) {
            throw new TxcException(original, "Trx TimeOut");
        }

        try {
            Thread.sleep(backoffMillis);
            if (backoffMillis < 100) {
                backoffMillis += 10;
            }
        } catch (InterruptedException e) {
            // nothing to do
        }
    }

}
