package com.taobao.txc.client.aop.annotation;

/**
 * Kind of transaction an annotated method runs in: ATMT, a global transaction (AT and MT
 * branches), or RT, a retry branch.
 */
public enum TxcModel {
    /**
     * Ordinals follow declaration order, so inserting a constant before RT changes RT's ordinal.
     */
    ATMT, RT
}
