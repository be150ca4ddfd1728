/*
 * Encodes one 8-byte tranId to commit. encode writes it through a Netty buffer, and decode reads
 * it back from a ByteBuffer.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Asks the server to commit global transaction tranId.
 */
public class GlobalCommitMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private long tranId;

    @Override
    public short getTypeCode() {
        return 7;
    }

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(256);
        // The whole body is these 8 bytes in big-endian order. toBytes copies them and releases
        // out.
        out.writeLong(tranId);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        tranId = in.getLong();
    }

    @Override
    public String toString() {
        return "GlobalCommitMessage " + "tranId:" + tranId;
    }
}
