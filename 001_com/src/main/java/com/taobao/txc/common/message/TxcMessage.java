package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * A message of the txc protocol: a type code that names its class on the wire, and its body as
 * bytes.
 */
public interface TxcMessage {

    /**
     * Must differ for every message class, since this code alone names the class on the wire.
     */
    short getTypeCode();

    byte[] encode();

    /**
     * Reads the body from buffer; false when the buffer holds too few bytes.
     */
    boolean decode(ByteBuf buffer);
}
