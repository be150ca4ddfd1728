/*
 * Result message of type 14 whose encoded bytes and decoding come solely from the parent; its
 * branchId field appears only in toString.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public class ReportStatusResultMessage extends ResultMessage {


    private long branchId;

    @Override
    public String toString() {
        return new StringBuilder().append("ReportStatusResultMessage").append(" branchId:").append(branchId).append(",result:").append(result).toString();
    }

    @Override
    public short getMessageType() {
        return 14;
    }

    @Override
    public byte[] encode() {
        super.encode();


        // Flip limits the copy to what super.encode wrote.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
    }
}
