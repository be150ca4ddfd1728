/*
 * Backs off between retries after a lock conflict: the sleeps last 10, 20 and so on up to 100 ms,
 * and once the per-vgroup retry count is spent it throws "Trx TimeOut" wrapping the conflict.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.impl.RpcClient;

public class SpinLockHelper {
	private int interval = 10;
	private int round = TxcConfigHolder.getInstance().getRetryTimesWhenLockConflict(RpcClient.getVgroup());

	public void sleep(Exception e) {
		// With round 3, three calls sleep and the fourth throws; an interrupted sleep is ignored.
		if (--round < 0) {
			throw new TxcException(e, "Trx TimeOut");
		}
		try {
			Thread.sleep(interval);
			if (interval < 100) {
				interval += 10;
			}
		} catch (InterruptedException ie) {
		}
	}
}
