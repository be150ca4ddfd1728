/*
 * Holds four long counters, total, success, failure and pending, all starting at zero and tied to
 * one runtime context; the fields are public and mutable, and the class has no methods of its own.
 */
package com.taobao.txc.parser.struct;

class TxcCounters {

    TxcCounters(TxcRuntimeContext context) {
        this.runtimeContext = context;
        this.totalCount = 0L;
        this.successCount = 0L;
        this.failureCount = 0L;
        this.pendingCount = 0L;
    }

    final TxcRuntimeContext runtimeContext;

    public long totalCount;
    public long successCount;
    public long failureCount;
    public long pendingCount;
}
