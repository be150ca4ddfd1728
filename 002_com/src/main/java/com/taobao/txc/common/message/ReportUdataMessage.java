/*
 * Sends a branch's udata as message type 17, along with the global transaction id, branch id and a
 * key. encode and decode use the same field order, and setTranId and getTranId act on globalTxId.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

public class ReportUdataMessage extends BaseMessage implements Encodable {
    long globalTxId;
    long branchId;
    String key;

    String udata = null;
    /**
     * Fixed 1024-byte buffer per instance, filled by encode and flipped before copying.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(1024);


    public void setUdata(String udata) {
        this.udata = udata;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTranId(long tranId) {
        this.globalTxId = tranId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    public long getTranId() {
        return globalTxId;
    }

    public long getBranchId() {
        return branchId;
    }

    public String getUdata() {
        return udata;
    }


    @Override
    public String toString() {
        return globalTxId + ":" + branchId + " ReportUdataMessage udata:" + udata;
    }

    @Override
    public short getMessageType() {
        return 17;
    }

    @Override
    public byte[] encode() {
        // Layout: two 8-byte ids, then key and udata, each as a 2-byte length followed by bytes in
        // the inherited charset; null and empty both become length 0. A null key with udata of 3
        // encoded bytes gives 8+8+2+2+3 = 23 bytes.
        buffer.putLong(globalTxId);
        buffer.putLong(branchId);
        if (key != null) {
            byte[] keyBytes = key.getBytes(charset);
            buffer.putShort((short) keyBytes.length);
            if (keyBytes.length > 0)
                buffer.put(keyBytes);
        } else {
            buffer.putShort((short) 0);
        }
        if (udata != null) {
            byte[] udataBytes = udata.getBytes(charset);
            buffer.putShort((short) udataBytes.length);
            if (udataBytes.length > 0)
                buffer.put(udataBytes);
        } else {
            buffer.putShort((short) 0);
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
        short len = buffer.getShort();
        // When a length is 0 the matching setter is skipped, so key or udata keeps its previous
        // value.
        if (len > 0) {
            byte[] value = new byte[len];
            buffer.get(value);
            setKey(new String(value, charset));
        }

        len = buffer.getShort();
        if (len > 0) {
            byte[] udata1 = new byte[len];
            buffer.get(udata1);
            setUdata(new String(udata1, charset));
        }
    }

}
