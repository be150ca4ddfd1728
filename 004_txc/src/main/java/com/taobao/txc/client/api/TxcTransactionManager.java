package com.taobao.txc.client.api;

import com.taobao.txc.common.exception.TxcException;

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
}
