package com.taobao.txc.client.api;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.task.TaskParameter;

/**
 * Transaction Manager接口,按照这个接口来开始/提交/回滚全局并发事务。
 * 
 */
public interface TxcTransactionManager {

    /**
     * Opens a global transaction for the calling thread; nested calls only count a level.
     */
    public void begin(long timeout, String appname, String txcInst) throws TxcException;

    public void commit() throws TxcException;

    public void rollback() throws TxcException;

    public void begin(long timeout) throws TxcException;

    public void begin(String usr, long timeout) throws TxcException;

    /**
     * Begins a transaction that runs the task para names when it commits.
     */
    public void begin(TaskParameter para) throws TxcException;

    /**
     * Commit, sending the global commit with up to retry attempts.
     */
    public void commit(int retry) throws TxcException;

    /**
     * Commit of a transaction begun with a TaskParameter; sync runs the task before committing.
     */
    public void commit(boolean sync) throws TxcException;

    public void rollback(int retry) throws TxcException;
}
