package com.taobao.txc.rpc.api;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface TxcClientMessageSender {
    /**
     * Same as the two-argument form, with the default timeout of 30000 ms.
     */
    public Object invoke(Object msg) throws IOException, TimeoutException;

    public Object invoke(Object msg, long timeoutMillis) throws IOException, TimeoutException;
    /**
     * Same as the two-argument form, but sends to the given address.
     */
    public Object invoke(String address, Object msg, long timeoutMillis) throws IOException, TimeoutException;
}
