package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.exception.TxcException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending answer of one request. The reading thread sets the result; the sending thread waits
 * for it in get.
 */
public class MessageFuture {
    private final RpcMessage requestMessage;
    private final long timeout;
    /**
     * Set at construction, so isTimeout and the timeout text measure from when the request was
     * created, not from when get began waiting.
     */
    private final long start = System.currentTimeMillis();
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile Object resultMessage;

    public MessageFuture(RpcMessage requestMessage, long timeout) {
        this.requestMessage = requestMessage;
        this.timeout = timeout;
    }

    public RpcMessage getRequestMessage() {
        return requestMessage;
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() - start > timeout;
    }

    /**
     * Waits for the answer. A Throwable set as result is thrown, wrapped in a TxcException.
     */
    public Object get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
        // This wait uses its own timeout argument; the one given to the constructor is read only
        // by isTimeout.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("cost " + (System.currentTimeMillis() - start) + " ms, msg:" + requestMessage);
        }
        if (resultMessage instanceof Throwable) {
            throw TxcException.nestedException((Throwable) resultMessage);
        }
        return resultMessage;
    }

    public void setResultMessage(Object resultMessage) {
        // The result is written before countDown, so the waiter sees it once await returns. A
        // second call overwrites the result but cannot release the latch again.
        this.resultMessage = resultMessage;
        latch.countDown();
    }
}
