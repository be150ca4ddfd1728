/*
 * Answers a global rollback with the ResultMessage fields plus an 8-byte tranId. encode appends
 * tranId after super.encode(), and readFields reads it after super.readFields, so both must keep
 * that order.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * Answer to GlobalRollbackMessage.
 */
public class GlobalRollbackResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private long tranId;

    public GlobalRollbackResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 10;
    }

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    @Override
    public byte[] encode() {
        super.encode();
        buffer.putLong(tranId);
        // flip makes the limit equal to the bytes written, so data gets the full message and
        // nothing past it.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
        tranId = buffer.getLong();
    }

    @Override
    public String toString() {
        return "GlobalRollbackResultMessage result:" + getResult() + ",msg:" + getMsg() + ",tranId:" + tranId;
    }
}
