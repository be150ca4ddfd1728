/*
 * Callback that receives a result as a long, a string and an object payload.
 */
package com.taobao.txc.callback;

public abstract interface BranchListener {
    public abstract void onBranchResult(long startId, String timeoutScore,
                                        Object paramObject);
}
