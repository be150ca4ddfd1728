/*
 * Unit of work the template runs; it may return a result or throw anything.
 */
package com.taobao.txc.client.template;

public interface TxcCallback {
    Object callback() throws Throwable;

}
