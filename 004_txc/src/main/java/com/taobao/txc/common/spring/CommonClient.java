package com.taobao.txc.common.spring;

/**
 * Marks that the txc client has been set up in this process, by a scanner or a programmatic
 * TxcTransaction. Until then statements on txc data sources run as plain JDBC.
 */
public class CommonClient {
    /**
     * Volatile, so other threads see the flag once any constructor has run. Nothing resets it to
     * false.
     */
    private static volatile boolean inited = false;

    public CommonClient() {
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }
}
