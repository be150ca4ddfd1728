/*
 * Bundles the answers to a merged request into one body: a 4-byte count, then for each answer its
 * 2-byte type code, 4-byte body length and body bytes. decode reads the count, then rebuilds each
 * answer by passing its type code and body to TxcMessageCodec.decodeBody, keeping each answer at
 * its original position.
 */
package com.taobao.txc.common.message;

import com.taobao.txc.rpc.impl.TxcMessageCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Answer to a TxcMergeMessage: msgs[i] answers the i-th merged request.
 */
public class TxcMergeResultMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private TxcMessage[] msgs;

    public TxcMessage[] getMsgs() {
        return msgs;
    }

    public void setMsgs(TxcMessage[] msgs) {
        this.msgs = msgs;
    }

    @Override
    public short getTypeCode() {
        return 20;
    }

    /**
     * Count, then for each result its type code, body length and body.
     */
    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(1024);
        // msgs must be set before encode is called. Each element's own encode produces its body.
        out.writeInt(msgs.length);
        for (TxcMessage msg : msgs) {
            byte[] body = msg.encode();
            out.writeShort(msg.getTypeCode());
            out.writeInt(body.length);
            out.writeBytes(body);
        }
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        msgs = new TxcMessage[in.getInt()];
        for (int i = 0; i < msgs.length; i++) {
            short typeCode = in.getShort();
            // The length prefix lets each body be cut out without knowing its layout. For example,
            // a length of 16 takes the next 16 bytes.
            byte[] body = new byte[in.getInt()];
            in.get(body);
            msgs[i] = TxcMessageCodec.decodeBody(typeCode, body);
        }
    }

    @Override
    public String toString() {
        return "TxcMergeResultMessage " + Arrays.toString(msgs);
    }
}
