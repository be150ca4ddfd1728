/*
 * Base class for result replies that carry an int result and an optional text message. The wire
 * layout is one result byte, and only when result is not OK, a short length and the message bytes.
 * encode only writes into the 512-byte buffer and returns null, so subclasses flip it and copy the
 * bytes out. readFields reads the same layout from a ByteBuffer, and decode reads it from a Netty
 * ByteBuf after checking lengths first.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

public abstract class ResultMessage extends BaseMessage implements Encodable{
	int result;
	/**
	 * encode advances the position, and subclass encode methods flip the buffer to read back what
	 * was written.
	 */
	public ByteBuffer buffer = ByteBuffer.allocate(512);

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMsg() {
		return message;
	}

	public void setMsg(String msg) {
		this.message = msg;
	}

	@Override
	public byte[] encode() {
		// Only the low 8 bits of result are written; codes 0 to 2 fit.
		buffer.put((byte) result);
		if (result != ResultCode.OK.getCode()) {
			if (this.getMessage() != null) {
				// long messages are cut down before being written
				String tempmsg =  (this.getMessage().length() > 128) ? this.getMessage().substring(0, 128) : this.getMessage();
				byte[] tempbts = tempmsg.getBytes(CHARSET);
				// When the 128-character cut still encodes to more than 400 bytes, a 64-character
				// cut is used instead, which keeps the payload well inside the 512-byte buffer.
				if(tempbts.length>400 && this.getMessage().length() > 64) {
					tempbts = this.getMessage().substring(0, 64).getBytes(CHARSET);
				}
				buffer.putShort((short) tempbts.length );
				if (tempbts.length > 0) {
					buffer.put(tempbts);
				}
			}
			else {
				// A zero length is written for a null message. Decoding sets no message for a zero
				// length, so null and empty messages both read back unset.
				buffer.putShort((short) 0);
			}
		}
		return null;
	}

	@Override
	public void readFields(ByteBuffer buffer) {
		// The byte is sign-extended into result; codes 0 to 2 come back unchanged.
		setResult(buffer.get());
		if(result!=ResultCode.OK.getCode()) {
			short len = buffer.getShort();
			if (len > 0) {
				byte[] bytearray = new byte[len];
				buffer.get(bytearray);
				setMessage(new String(bytearray, CHARSET));
			}
		}
	}

	@Override
	public boolean decode(ByteBuf buffer) {
		// Each read is checked against readableBytes first; on false, bytes already read stay
		// consumed.
		int remaining = buffer.readableBytes();
		if (remaining < 1) {
			return false;
		}
		this.setResult(buffer.readByte());
		remaining -= 1;
		if (result != ResultCode.OK.getCode()) {
			if (remaining < 2) {
				return false;
			}
			short messageLength = buffer.readShort();
			remaining -= 2;
			// Example: result 0 with length 5 needs 5 more readable bytes after the 3 header
			// bytes, or decode returns false.
			if (remaining < messageLength) {
				return false;
			}
			if (messageLength > 0) {
				byte[] bytes = new byte[messageLength];
				buffer.readBytes(bytes);
				this.setMessage(new String(bytes, CHARSET));
			}
		}
		return true;
	}
}
