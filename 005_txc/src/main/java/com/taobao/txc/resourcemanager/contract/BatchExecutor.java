/*
 * Marker contract for batch execution that adds nothing to the raw Executor2 type.
 */
package com.taobao.txc.resourcemanager.contract;

public interface BatchExecutor extends Executor2{

}
