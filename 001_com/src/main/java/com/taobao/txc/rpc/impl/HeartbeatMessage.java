package com.taobao.txc.rpc.impl;

/**
 * Keep-alive: a client sends PING on an idle channel and the server answers PONG.
 */
public class HeartbeatMessage {
    public static final HeartbeatMessage PING = new HeartbeatMessage(true);
    public static final HeartbeatMessage PONG = new HeartbeatMessage(false);

    private final boolean ping;

    /**
     * Private, so PING and PONG are the only instances and can be compared with ==.
     */
    private HeartbeatMessage(boolean ping) {
        this.ping = ping;
    }

    public boolean isPing() {
        return ping;
    }

    @Override
    public String toString() {
        return ping ? "services ping" : "services pong";
    }
}
