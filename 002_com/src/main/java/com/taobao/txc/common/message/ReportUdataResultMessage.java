/*
 * Result reply with type code 18 that adds no fields: it encodes exactly as ResultMessage, then
 * copies out the bytes written to the buffer.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public class ReportUdataResultMessage extends ResultMessage{
   @Override
   public String toString() {
   	 return "ReportUdataResultMessage result:"+this.result;
   }

	@Override
	public short getType() {
		return 18;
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
