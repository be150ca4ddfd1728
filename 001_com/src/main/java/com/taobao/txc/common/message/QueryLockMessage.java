/*
 * Asks about row locks for one transaction: an 8-byte tranId, then key and businessKey as
 * length-prefixed UTF-8 strings. encode and decode share that order.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Asks whether the row locks businessKey on resource key are free for transaction tranId.
 */
public class QueryLockMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private long tranId;
    private String key;
    private String businessKey;

    @Override
    public short getTypeCode() {
        return 21;
    }

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public byte[] encode() {
        // 256 is only the starting capacity, and longer keys make the Netty buffer grow.
        ByteBuf out = Unpooled.buffer(256);
        out.writeLong(tranId);
        putString(out, key);
        // A null businessKey is written as length -1 and decodes back to null. An empty string is
        // written as length 0 and decodes back to an empty string.
        putString(out, businessKey);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        tranId = in.getLong();
        key = getString(in);
        businessKey = getString(in);
    }

    @Override
    public String toString() {
        return "QueryLockMessage " + "tranId:" + tranId + "," + "key:" + key + "," + "businessKey:" + businessKey;
    }
}
