/*
 * Encodes a begin request in a fixed layout: an 8-byte timeout, then appname and txcInst as
 * length-prefixed UTF-8 strings. encode builds the bytes in a Netty buffer, and decode reads them
 * back from a java.nio ByteBuffer in the same order, so the two methods must change together.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Asks the server to begin a global transaction that times out after timeout ms. appname and
 * txcInst name the application and the method that began it.
 */
public class BeginMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private long timeout;
    private String appname;
    private String txcInst;

    /**
     * Returns the code directly, so BaseMessage's getType and getMessageType fallback never runs.
     * Merged frames write this code ahead of the body so the reader can pick the class.
     */
    @Override
    public short getTypeCode() {
        return 1;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getTxcInst() {
        return txcInst;
    }

    public void setTxcInst(String txcInst) {
        this.txcInst = txcInst;
    }

    @Override
    public byte[] encode() {
        // 256 is only the starting capacity, and the Netty buffer grows as needed. toBytes copies
        // the written bytes and releases out, so out must not be touched after that call.
        ByteBuf out = Unpooled.buffer(256);
        out.writeLong(timeout);
        putString(out, appname);
        putString(out, txcInst);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        timeout = in.getLong();
        appname = getString(in);
        txcInst = getString(in);
    }

    @Override
    public String toString() {
        return "BeginMessage " + "timeout:" + timeout + "," + "appname:" + appname + "," + "txcInst:" + txcInst;
    }
}
