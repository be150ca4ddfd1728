/*
 * Tells a resource manager to roll back one branch. encode writes serverAddr, then tranId and
 * branchId as 8-byte longs, then dbName and udata as length-prefixed strings, one commitMode byte
 * and a 4-byte isDelLock. decode reads them from a ByteBuffer in the same order. Unlike
 * BranchCommitMessage, it names a single transaction and branch rather than lists.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Sent by the server to a resource manager: roll back branch branchId of transaction tranId on
 * resource dbName. isDelLock says whether the server drops the branch's row locks.
 */
public class BranchRollbackMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private String serverAddr;
    private long tranId;
    private long branchId;
    private String dbName;
    private String udata;
    private byte commitMode;
    /**
     * isDelLock goes on the wire as a full 4-byte int, not a single byte like commitMode, so
     * decode must read it with getInt.
     */
    private int isDelLock;

    @Override
    public short getTypeCode() {
        return 5;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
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

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUdata() {
        return udata;
    }

    public void setUdata(String udata) {
        this.udata = udata;
    }

    public byte getCommitMode() {
        return commitMode;
    }

    public void setCommitMode(byte commitMode) {
        this.commitMode = commitMode;
    }

    public int getIsDelLock() {
        return isDelLock;
    }

    public void setIsDelLock(int isDelLock) {
        this.isDelLock = isDelLock;
    }

    @Override
    public byte[] encode() {
        // The fixed fields take 8 + 8 + 1 + 4 = 21 bytes, plus 2 bytes and the UTF-8 length for
        // each string. The Netty buffer grows past 256 bytes when needed.
        ByteBuf out = Unpooled.buffer(256);
        putString(out, serverAddr);
        out.writeLong(tranId);
        out.writeLong(branchId);
        putString(out, dbName);
        putString(out, udata);
        out.writeByte(commitMode);
        out.writeInt(isDelLock);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        // The read order mirrors encode exactly. A shifted read would swap tranId and branchId
        // without any error.
        serverAddr = getString(in);
        tranId = in.getLong();
        branchId = in.getLong();
        dbName = getString(in);
        udata = getString(in);
        commitMode = in.get();
        isDelLock = in.getInt();
    }

    @Override
    public String toString() {
        return "BranchRollbackMessage " + "serverAddr:" + serverAddr + "," + "tranId:" + tranId + "," + "branchId:" + branchId + "," + "dbName:" + dbName + "," + "udata:" + udata + "," + "commitMode:" + commitMode + "," + "isDelLock:" + isDelLock;
    }
}
