/*
 * Declares no members of its own; it only gives IExecutor<T> another type.
 */
package com.taobao.txc.resourcemanager.executor.api;

public interface IRtExecutor<T> extends IExecutor<T> {

}
