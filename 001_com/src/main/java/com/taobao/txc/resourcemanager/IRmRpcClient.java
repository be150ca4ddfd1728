package com.taobao.txc.resourcemanager;

import com.taobao.txc.rpc.api.ClientMessageListener;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The RPC client of a resource manager: besides sending requests it receives the server's branch
 * commit and rollback requests, hands them to its listener, and answers them.
 */
public interface IRmRpcClient {

    /**
     * Answers the server request msgId that came from serverAddress.
     */
    public void sendResponse(long msgId, String serverAddress, Object msg);

    /**
     * Sets the listener that receives the requests the server sends to this client.
     */
    public void setClientMessageListener(ClientMessageListener clientMessageListener);

    /**
     * Sends msg to the server of the current transaction and waits for the answer with the default
     * timeout.
     */
    public Object invoke(Object msg) throws IOException, TimeoutException;
}
