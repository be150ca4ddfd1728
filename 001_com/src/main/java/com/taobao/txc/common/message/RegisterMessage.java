/*
 * Registers a branch: an 8-byte tranId, key and businessKey as length-prefixed UTF-8 strings, and
 * a trailing commitMode byte. The layout matches QueryLockMessage with that extra last byte, so
 * decode reads the same three fields first and then one byte.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Registers a branch of transaction tranId on resource key. businessKey lists the row locks the
 * branch takes ("table:pk1,pk2;table2:pk"); the server refuses it when another live transaction
 * holds one of them.
 */
public class RegisterMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private long tranId;
    private String key;
    private String businessKey;
    private byte commitMode;

    @Override
    public short getTypeCode() {
        return 11;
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

    public byte getCommitMode() {
        return commitMode;
    }

    public void setCommitMode(byte commitMode) {
        this.commitMode = commitMode;
    }

    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(256);
        out.writeLong(tranId);
        putString(out, key);
        // The lock list travels as a single string. For example, a businessKey of "t:1,2" costs 2
        // + 5 = 7 bytes.
        putString(out, businessKey);
        out.writeByte(commitMode);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        tranId = in.getLong();
        key = getString(in);
        businessKey = getString(in);
        // commitMode is the last field, so a body that ends right after businessKey throws
        // BufferUnderflowException here.
        commitMode = in.get();
    }

    @Override
    public String toString() {
        return "RegisterMessage " + "tranId:" + tranId + "," + "key:" + key + "," + "businessKey:" + businessKey + "," + "commitMode:" + commitMode;
    }
}
