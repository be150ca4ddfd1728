package com.taobao.txc.client.aop.annotation;

/**
 * How a transactional call relates to a transaction already bound to the thread: REQUIRED joins
 * it, REQUIRES_NEW suspends it and runs in a new one.
 */
public enum Propagation {
    /**
     * Reordering these changes ordinal() and the order values() returns.
     */
    REQUIRED, REQUIRES_NEW
}
