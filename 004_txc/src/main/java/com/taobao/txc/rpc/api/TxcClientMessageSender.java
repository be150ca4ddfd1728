package com.taobao.txc.rpc.api;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface TxcClientMessageSender {
    public Object invoke(Object msg, long timeoutMillis) throws IOException, TimeoutException;
    /**
     * Same as the two-argument form, but sends to the given address.
     */
    public Object invoke(String address, Object msg, long timeoutMillis) throws IOException, TimeoutException;
}
