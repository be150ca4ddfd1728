/*
 * Answers a begin request by adding the new transaction id and a server address to the
 * ResultMessage fields. encode appends the two strings after super.encode() into a ByteBuffer, and
 * readFields reads them after super.readFields, so both methods must keep the same field order.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * Answer to BeginMessage: the new xid and the address of the server that keeps the transaction,
 * its port raised by 1000.
 */
public class BeginResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private String xid;
    private String nextSvrAddr;

    /**
     * The buffer is a fixed 8192 bytes and does not grow. Each putString into it costs 2 bytes
     * plus the UTF-8 length of the string.
     */
    public BeginResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 2;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getNextSvrAddr() {
        return nextSvrAddr;
    }

    public void setNextSvrAddr(String nextSvrAddr) {
        this.nextSvrAddr = nextSvrAddr;
    }

    @Override
    public byte[] encode() {
        super.encode();
        putString(buffer, xid);
        putString(buffer, nextSvrAddr);
        // flip sets the limit to the number of bytes written and the position to 0, so data gets
        // exactly the encoded message. For example, after 40 bytes are written the limit is 40.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
        xid = getString(buffer);
        nextSvrAddr = getString(buffer);
    }

    @Override
    public String toString() {
        return "BeginResultMessage result:" + getResult() + ",msg:" + getMsg() + ",xid:" + xid + ",nextSvrAddr:" + nextSvrAddr;
    }
}
