/*
 * Carries one boolean flag, true by default, as message type 122, encoded as a single byte.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BooleanMessage extends BaseMessage implements Serializable {

    private boolean flag = true;

    @Override
    public short getMessageType() {
        return 122;
    }

    @Override
    public byte[] encode() {

        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(flag ? (byte)1 : (byte)0);

        // Flip limits the copy to the one byte written, so a 1-byte array is returned despite the
        // 16-byte allocation.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public boolean decode(ByteBuf buffer) {
        if (buffer.readableBytes() < 1) {
            return false;
        }
        byte value = buffer.readByte();
        // Any byte other than 1 decodes as false.
        flag = (value == (byte) 1);
        return true;
    }

}
