/*
 * Typed extension of Executor2 that declares no methods of its own.
 */
package com.taobao.txc.resourcemanager.contract;

public interface SimpleExecutor<T> extends Executor2<T>{

}
