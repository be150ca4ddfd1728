package com.taobao.txc.client.event;

/**
 * Receives the events of the txc client.
 */
public interface TxcClientEventListener {

    /**
     * Receives every event type, so test with instanceof before casting.
     */
    void onEvent(TxcClientEvent event);
}
