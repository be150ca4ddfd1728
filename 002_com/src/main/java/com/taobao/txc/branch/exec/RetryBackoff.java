/*
 * Counts lock-conflict retries and pauses 5 ms on each one: the first 20 calls sleep, and the 21st
 * throws TxcException as a timeout.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.exception.TxcException;

public class RetryBackoff {
	private int sleepMillis = 5;
	private int retriesLeft = 20;
	public void backOff(final Exception e) {
		if (--retriesLeft < 0) {
			throw new TxcException(e, "Trx TimeOut");
		}
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException ee) {
		}		
	}
}
