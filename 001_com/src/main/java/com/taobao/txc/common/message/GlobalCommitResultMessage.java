/*
 * Answers a global commit with the ResultMessage fields plus an appended 8-byte tranId. encode
 * writes tranId after super.encode(), and readFields reads it after super.readFields, so the two
 * stay in step.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * Answer to GlobalCommitMessage.
 */
public class GlobalCommitResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private long tranId;

    public GlobalCommitResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 8;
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
        // flip turns the written bytes into the readable range, so data holds the whole message
        // starting from position 0.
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
        return "GlobalCommitResultMessage result:" + getResult() + ",msg:" + getMsg() + ",tranId:" + tranId;
    }
}
