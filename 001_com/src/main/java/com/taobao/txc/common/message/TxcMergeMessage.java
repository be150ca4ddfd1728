package com.taobao.txc.common.message;

import com.taobao.txc.rpc.impl.TxcMessageCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Several requests to one server sent as one frame. msgIds.get(i) is the message id of msgs.get(i);
 * the server answers with a TxcMergeResultMessage whose i-th result answers the i-th request.
 */
public class TxcMergeMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    public List<TxcMessage> msgs = new ArrayList<TxcMessage>();
    public List<Long> msgIds = new ArrayList<Long>();

    @Override
    public short getTypeCode() {
        return 19;
    }

    /**
     * Count, then for each message its id, type code, body length and body.
     */
    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(1024);
        out.writeInt(msgs.size());
        for (int i = 0; i < msgs.size(); i++) {
            TxcMessage msg = msgs.get(i);
            byte[] body = msg.encode();
            // msgIds needs an entry for every message. Each entry costs 14 bytes plus its body, so
            // bodies of 10 and 20 bytes make 4 + 28 + 30 = 62.
            out.writeLong(msgIds.get(i));
            out.writeShort(msg.getTypeCode());
            out.writeInt(body.length);
            out.writeBytes(body);
        }
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        // Appends to msgIds and msgs rather than replacing them, so decode into a fresh instance.
        int size = in.getInt();
        for (int i = 0; i < size; i++) {
            msgIds.add(in.getLong());
            short typeCode = in.getShort();
            byte[] body = new byte[in.getInt()];
            in.get(body);
            msgs.add(TxcMessageCodec.decodeBody(typeCode, body));
        }
    }

    @Override
    public String toString() {
        return "TxcMergeMessage " + msgs;
    }
}
