/*
 * Declares no members of its own; it only gives IExecutor<T> another type.
 */
package com.taobao.txc.resourcemanager.executor.api;

public interface IAtExcutor<T> extends IExecutor<T> {

}
