/*
 * Keeps per-thread transaction context in static ThreadLocal fields, so each thread sees its own
 * xid. getXid returns the ThreadLocal itself, which lets callers get or set the current thread's
 * value directly.
 */
package com.taobao.txc.resourcemanager.mt.context;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

public class TxcContext implements ContextScope {
    /** The logger. */
    private static final LoggerWrap logger = LoggerInit.logger;
    /** The instance. */
    private static ContextScope scope = null;

    private static final transient ThreadLocal<String> xid = new ThreadLocal<String>();
    private static final transient ThreadLocal<Object> attachment = new ThreadLocal<Object>();

    public static ThreadLocal<String> getXid() {
        return xid;
    }
}
