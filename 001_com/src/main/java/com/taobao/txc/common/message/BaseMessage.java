package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base of the txc messages. A subclass gives its type code through one of getTypeCode, getType or
 * getMessageType (each falls back on the next), writes its body in encode, and reads it in
 * decode(ByteBuf), decode(ByteBuffer) or readFields(ByteBuffer) (each reads through the next by
 * default). Strings are written as a short length and UTF-8 bytes, -1 for null.
 */
public abstract class BaseMessage implements TxcMessage, Serializable {
    private static final long serialVersionUID = 1L;

    public static final Charset CHARSET = Charset.forName("UTF-8");

    protected static final Charset charset = CHARSET;

    /**
     * A subclass overrides one of the three type getters. If none does, getMessageType throws, so
     * encoding such a message inside a merge fails.
     */
    @Override
    public short getTypeCode() {
        return getType();
    }

    public short getType() {
        return getMessageType();
    }

    public short getMessageType() {
        throw new UnsupportedOperationException(getClass().getName() + " has no type code");
    }

    @Override
    public abstract byte[] encode();

    /**
     * Consumes every readable byte of buffer, so the frame must hold exactly this message's body.
     * It always returns true.
     */
    @Override
    public boolean decode(ByteBuf buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        decode(ByteBuffer.wrap(bytes));
        return true;
    }

    /**
     * A subclass must override decode(ByteBuffer) or readFields. Left alone, these three methods
     * call one another without end.
     */
    public void decode(ByteBuffer buffer) {
        readFields(buffer);
    }

    public void readFields(ByteBuffer buffer) {
        decode(Unpooled.wrappedBuffer(buffer));
    }

    /**
     * The length is a signed two-byte short, so up to 32767 UTF-8 bytes read back. -1 marks null
     * and 0 the empty string, so "ab" writes 00 02 61 62.
     */
    protected static void putString(ByteBuf out, String value) {
        if (value == null) {
            out.writeShort(-1);
            return;
        }
        byte[] bytes = value.getBytes(CHARSET);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }

    protected static void putString(ByteBuffer out, String value) {
        if (value == null) {
            out.putShort((short) -1);
            return;
        }
        byte[] bytes = value.getBytes(CHARSET);
        out.putShort((short) bytes.length);
        out.put(bytes);
    }

    /**
     * ByteBuf and ByteBuffer are both big-endian by default, so either putString form reads back
     * here.
     */
    protected static String getString(ByteBuffer in) {
        short len = in.getShort();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        in.get(bytes);
        return new String(bytes, CHARSET);
    }

    /**
     * Releases out, so the caller must not touch it afterwards.
     */
    protected static byte[] toBytes(ByteBuf out) {
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        out.release();
        return bytes;
    }
}
