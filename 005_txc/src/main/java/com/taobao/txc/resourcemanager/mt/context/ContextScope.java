/*
 * Marker interface with no members, implemented by TxcContext.
 */
package com.taobao.txc.resourcemanager.mt.context;

public interface ContextScope {
}
