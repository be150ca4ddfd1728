package com.taobao.txc.rpc.api;

/**
 * Receives the requests a server sends to a client (branch commit and rollback).
 */
public interface ClientMessageListener {

    /**
     * @param msgId         id of the request, to be given back with the response
     * @param serverAddress address of the server that sent it
     * @param msg           the request body
     */
    void onMessage(long msgId, String serverAddress, Object msg);
}
