/*
 * Single-method callback that takes an object and a long and returns an object.
 */
package com.taobao.txc.callback;

public abstract interface BranchInvoker {
    public abstract Object invoke(Object paramObject, long paramLong);
}
