/*
 * Base of the client's events. The constructor takes only a TxcApplicationContext as source, so
 * getTxcApplicationContext can cast getSource back.
 */
package com.taobao.txc.client.event;

import com.taobao.txc.client.api.TxcApplicationContext;

import java.util.EventObject;

/**
 * An event of the txc client, published through TxcClientContext.publishEvent.
 */
public abstract class TxcClientEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TxcClientEvent(TxcApplicationContext source) {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
    }

    public TxcApplicationContext getTxcApplicationContext() {
        return (TxcApplicationContext) getSource();
    }
}
