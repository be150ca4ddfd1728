/*
 * Lock request with type code 23 that carries a transaction id, a key and a business key. encode
 * writes an 8-byte id and then two byte strings, each with a short length prefix, where a zero
 * length stands for null. It returns exactly the bytes written. readFields reads the same fields
 * back in the same order.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public class WriteLockMessage extends BaseMessage implements Encodable{
	long tranId;
	String key;
	String businessKey;
	/**
	 * The id and both length prefixes take 12 bytes, leaving 1012 for the keys; a put beyond the
	 * capacity throws BufferOverflowException.
	 */
	public ByteBuffer buffer = ByteBuffer.allocate(1024);

	public void setTranId(long tranId) {
		this.tranId = tranId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String toString() {
		return "WriteLockMessage tranId:"+tranId+",key:"+key+",business key:"+businessKey;
	}

	@Override
	public short getType() {
		return 23;
	}

	@Override
	public byte[] encode() {
		buffer.putLong(tranId);
		if (key != null) {
			byte[] keyArray = key.getBytes(CHARSET);
			// The length is stored as a short, so the encoded key must fit a signed 16-bit value.
			buffer.putShort((short) keyArray.length);
			if (keyArray.length > 0) {
				buffer.put(keyArray);
			}
		}
		else {
			buffer.putShort((short) 0);
		}
		if (businessKey != null) {
			byte[] keyArray = businessKey.getBytes(CHARSET);
			buffer.putShort((short) keyArray.length);
			if (keyArray.length > 0) {
				buffer.put(keyArray);
			}
		}
		else {
			buffer.putShort((short) 0);
		}
		// flip sets the limit to the bytes written. Example: keys "a" and "bc" at one byte per
		// character give 8+2+1+2+2 = 15 bytes.
		buffer.flip();
		byte[] retArr = new byte[buffer.limit()];
		buffer.get(retArr);
		return retArr;
	}

	@Override
	public void readFields(ByteBuffer buffer) {
		tranId = buffer.getLong();
		short len = buffer.getShort();
		// A zero length leaves key unset, so null and empty keys decode the same way.
		if(len>0) {
			byte[] bytearray = new byte[len];
			buffer.get(bytearray);
			setKey(new String(bytearray, CHARSET));
		}
		len = buffer.getShort();
		if(len>0) {
			byte[] bytearray = new byte[len];
			buffer.get(bytearray);
			setBusinessKey( new String(bytearray, CHARSET));
		}
	}
}
