/*
 * Answers a branch rollback with the ResultMessage fields, then an 8-byte tranId and an 8-byte
 * branchId. encode appends them after super.encode(), and readFields reads them after
 * super.readFields, in the same order.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * Answer of a resource manager to BranchRollbackMessage.
 */
public class BranchRollbackResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private long tranId;
    private long branchId;

    public BranchRollbackResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 6;
    }

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    @Override
    public byte[] encode() {
        super.encode();
        buffer.putLong(tranId);
        buffer.putLong(branchId);
        // After flip, the limit equals the bytes written: 16 for the two ids plus whatever
        // super.encode() put in buffer. data takes exactly those bytes.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
        tranId = buffer.getLong();
        branchId = buffer.getLong();
    }

    @Override
    public String toString() {
        return "BranchRollbackResultMessage result:" + getResult() + ",msg:" + getMsg() + ",tranId:" + tranId + ",branchId:" + branchId;
    }
}
