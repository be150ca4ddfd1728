/*
 * Contract for wire messages: a numeric type code, a handler run on a Netty channel context, and
 * encoding to and decoding from bytes.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

public interface Message {
	short getType();
	void handle(ChannelHandlerContext ctx);
	byte[] encode();
	boolean decode(ByteBuf buffer);
}
