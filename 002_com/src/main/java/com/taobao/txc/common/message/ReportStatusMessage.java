/*
 * Reports a branch's outcome as message type 13, carrying the global transaction id, branch id, a
 * committed flag, a key and optional extra data. encode lays these out in a byte buffer, and
 * decode reads them back in the same order. Several accessors are aliases: setTranId and getTranId
 * act on globalTxId, setSuccess and isSuccess on committed, and setUdata and getUdata on
 * extraData.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public class ReportStatusMessage extends BaseMessage implements Encodable {
    long globalTxId;
    long branchId;
    boolean committed;
    String key;
    /**
     * Per-instance 1024-byte buffer that encode fills from its current position and flips before
     * its bytes are copied out.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(1024);

    String extraData = null;

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCommitted(boolean commited) {
        committed = commited;
    }

    public void setGlobalTxId(long id) {
        globalTxId = id;
    }

    public void setBranchId(long id) {
        branchId = id;
    }

    public void setTranId(long id) {
        globalTxId = id;
    }

    public void setSuccess(boolean success) {
        committed = success;
    }

    public void setUdata(String udata) {
        extraData = udata;
    }

    /**
     * The branch's udata sent with the status (null when none).
     */
    public String getUdata() {
        return extraData;
    }

    public long getTranId() {
        return globalTxId;
    }

    public long getBranchId() {
        return branchId;
    }

    public boolean isSuccess() {
        return committed;
    }

    @Override
    public String toString() {
        return globalTxId + ":" + branchId + " ReportStatusMessage:" + committed
               + ",key:" + key;
    }

    @Override
    public short getMessageType() {
        return 13;
    }

    @Override
    public byte[] encode() {
        // Layout: 8-byte global id, 8-byte branch id, one flag byte, then key and extra data, each
        // as a 2-byte length followed by its bytes in the inherited charset. With a key of 2
        // encoded bytes and no extra data, the result is 8+8+1+2+2+2 = 23 bytes.
        buffer.putLong(globalTxId);
        buffer.putLong(branchId);
        buffer.put(committed ? (byte)1 : (byte)0);
        if (key != null) {
            byte[] keyBytes = key.getBytes(charset);
            buffer.putShort((short)keyBytes.length);
            if (keyBytes.length > 0)
                buffer.put(keyBytes);
        } else {
            buffer.putShort((short)0);
        }
        if (extraData != null) {
            byte[] extraDataBytes = extraData.getBytes(charset);
            buffer.putShort((short)extraDataBytes.length);
            if (extraDataBytes.length > 0)
                buffer.put(extraDataBytes);
        } else {
            buffer.putShort((short)0);
        }
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void decode(ByteBuffer buffer) {
        globalTxId = buffer.getLong();
        branchId = buffer.getLong();
        committed = buffer.get() == 1;
        short len = buffer.getShort();
        // A null key and an empty key are both written as length 0. On length 0 the setter is
        // skipped, so the field keeps its previous value, which is null on a fresh instance.
        if (len > 0) {
            byte[] value = new byte[len];
            buffer.get(value);
            setKey(new String(value, charset));
        }

        len = buffer.getShort();
        if (len > 0) {
            byte[] value = new byte[len];
            buffer.get(value);
            setExtraData(new String(value, charset));
        }
    }

}
