/*
 * Carries one text string as message type 121, framed as a 4-byte length followed by the text's
 * bytes in the inherited charset.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

public class StringMessage extends BaseMessage {
    /**
     * Each instance allocates 32 MiB up front, which bounds how large an encoded text can be.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(32 * 1024 * 1024);

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public short getMessageType() {
        return 121;
    }

    @Override
    public byte[] encode() {
        if (text != null) {
            byte[] value = text.getBytes(charset);
            buffer.putInt(value.length);
            if (value.length > 0)
                buffer.put(value);
        } else {
            buffer.putInt(0);
        }

        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public boolean decode(ByteBuf buffer) {
        int rest = buffer.readableBytes();

        if (rest < 4) {
            return false;
        }
        rest -= 4;

        int len = buffer.readInt();
        if (len > 0) {
            // Returns false when the body is shorter than the header says, for example a length of
            // 10 followed by only 6 bytes. By then the 4 length bytes have already been consumed.
            if (rest < len) {
                return false;
            }

            rest -= len;
            byte[] value = new byte[len];
            buffer.readBytes(value);
            setText(new String(value, charset));
        }
        return true;
    }

}
