/*
 * Carries the server's answer to a resource manager's registration as a one-byte accepted flag
 * followed by the server's version string; encode writes both into a Netty buffer and decode reads
 * them back from a ByteBuffer.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.BaseMessage;
import com.taobao.txc.common.message.Encodable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Answer to RegisterRmMessage: whether the server accepted the channel, and the server's version.
 */
public class RegisterRmResultMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private boolean result;
    private String version;

    @Override
    public short getTypeCode() {
        return 105;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(64);
        // 1 means accepted and 0 refused; decode reads this byte first and the version after it,
        // so the two methods must keep the same order.
        out.writeByte(result ? 1 : 0);
        putString(out, version);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        // Any byte other than 1 reads as refused.
        result = in.get() == 1;
        version = getString(in);
    }

    @Override
    public String toString() {
        return "RegisterRmResultMessage result:" + result + ",version:" + version;
    }
}
