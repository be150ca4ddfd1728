package com.taobao.txc.rpc.impl;

/**
 * One frame on a txc channel: the id that pairs a response with its request, whether it is a
 * request, whether it is a heartbeat, and the body message.
 */
public class RpcMessage {
    private long id;
    private boolean request;
    private boolean heartbeat;
    private Object body;

    /**
     * Used by the codec, which fills in the fields one by one through the setters.
     */
    public RpcMessage() {
    }

    public RpcMessage(long id, boolean request, Object body) {
        this.id = id;
        this.request = request;
        this.body = body;
        // Derived from the body here. setHeartbeat and setBody can later make the flag and the
        // body disagree.
        this.heartbeat = body instanceof HeartbeatMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        this.heartbeat = heartbeat;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "RpcMessage id:" + id + (request ? ",request:" : ",response:") + body;
    }
}
