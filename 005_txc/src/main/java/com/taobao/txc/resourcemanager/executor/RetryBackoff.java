/*
 * Paces repeated attempts: each backOff uses up one of the group's configured retries and sleeps
 * 10, 20 and so on up to 100 ms. Once the retries run out, it throws "Trx TimeOut" wrapping the
 * cause.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;

public class RetryBackoff {

    private int sleepMillis = 10;
    private int remainingRetries = ConfigManager.getInstance().getRetryTimes(TxcConfigHolder.getGroup());

    public void backOff(Exception e) {

        remainingRetries--;
        // With three retries, three calls sleep and the fourth throws.
        if (remainingRetries < 0) {

            throw new TxcException(e, "Trx TimeOut");
        }

        try {
            Thread.sleep(sleepMillis);
            if (sleepMillis < 100) {
                sleepMillis += 10;
            }
        } catch (InterruptedException e1) {
            // ignore the exception
        }
    }
}
