/*
 * Reply to a write-lock request with type code 24. It encodes as ResultMessage, returns the
 * flipped buffer's bytes, and its toString adds the message text.
 */
package com.taobao.txc.common.message;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class WriteLockResultMessage extends ResultMessage implements Serializable {
	@Override
	public String toString() {
		return "WriteLockResultMessage result:" + this.result + ",message:" + this.getMessage();
	}

	@Override
	public short getType() {
		return 24;
	}

	@Override
	public byte[] encode() {
		super.encode();
		buffer.flip();
		byte[] retArr = new byte[buffer.limit()];
		buffer.get(retArr);
		return retArr;
	}

	@Override
	public void readFields(ByteBuffer buffer) {
		super.readFields(buffer);
	}
}
