/*
 * Answers a retry-branch begin request with the ResultMessage fields, then the transaction id
 * string and an 8-byte branch id. encode and readFields must both keep the xid-then-branchId
 * order.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * Answer to BeginRetryBranchMessage.
 */
public class BeginRetryBranchResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private String xid;
    private long branchId;

    /**
     * The buffer is a fixed 8192 bytes and does not grow. It has to hold everything super.encode()
     * and this encode put into it.
     */
    public BeginRetryBranchResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 16;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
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
        putString(buffer, xid);
        buffer.putLong(branchId);
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
        xid = getString(buffer);
        // getLong consumes 8 bytes. If the body ends before branchId, this throws
        // BufferUnderflowException.
        branchId = buffer.getLong();
    }

    @Override
    public String toString() {
        return "BeginRetryBranchResultMessage result:" + getResult() + ",msg:" + getMsg() + ",xid:" + xid + ",branchId:" + branchId;
    }
}
