/*
 * Tells a resource manager which branches to commit. encode writes serverAddr, then tranIds and
 * branchIds each as a 4-byte count followed by 8-byte longs, then dbName, udata, one commitMode
 * byte and retrySql. decode reads them back in the same order. The two lists are matched by
 * position, so the i-th branch id belongs to the i-th transaction id.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sent by the server to a resource manager: commit the branches branchIds, the i-th one belonging
 * to the transaction tranIds[i] of the server at serverAddr, all on resource dbName.
 */
public class BranchCommitMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private String serverAddr;
    private List<Long> tranIds;
    private List<Long> branchIds;
    private String dbName;
    private String udata;
    private byte commitMode;
    private String retrySql;

    @Override
    public short getTypeCode() {
        return 3;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public List<Long> getTranIds() {
        return tranIds;
    }

    public void setTranIds(List<Long> tranIds) {
        this.tranIds = tranIds;
    }

    public List<Long> getBranchIds() {
        return branchIds;
    }

    public void setBranchIds(List<Long> branchIds) {
        this.branchIds = branchIds;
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

    public String getRetrySql() {
        return retrySql;
    }

    public void setRetrySql(String retrySql) {
        this.retrySql = retrySql;
    }

    @Override
    public byte[] encode() {
        ByteBuf out = Unpooled.buffer(256);
        putString(out, serverAddr);
        // A null list is written as count 0, so after decode it comes back as an empty list, not
        // null. For example, a null tranIds goes out as 00 00 00 00 and returns as an empty
        // ArrayList.
        out.writeInt(tranIds == null ? 0 : tranIds.size());
        if (tranIds != null) {
            // Each Long is unboxed for writeLong, so no entry in the list may be null.
            for (Long id : tranIds) {
                out.writeLong(id);
            }
        }
        out.writeInt(branchIds == null ? 0 : branchIds.size());
        if (branchIds != null) {
            for (Long id : branchIds) {
                out.writeLong(id);
            }
        }
        putString(out, dbName);
        putString(out, udata);
        out.writeByte(commitMode);
        putString(out, retrySql);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        serverAddr = getString(in);
        int tranIdsSize = in.getInt();
        // The count from the wire becomes the initial capacity, so a negative count makes the
        // ArrayList constructor throw IllegalArgumentException.
        tranIds = new ArrayList<Long>(tranIdsSize);
        for (int i = 0; i < tranIdsSize; i++) {
            tranIds.add(in.getLong());
        }
        int branchIdsSize = in.getInt();
        branchIds = new ArrayList<Long>(branchIdsSize);
        for (int i = 0; i < branchIdsSize; i++) {
            branchIds.add(in.getLong());
        }
        // The strings after the lists are read only once both lists' longs are consumed. For
        // example, 2 tranIds and 1 branchId take 4 + 16 + 4 + 8 = 32 bytes after serverAddr.
        dbName = getString(in);
        udata = getString(in);
        commitMode = in.get();
        retrySql = getString(in);
    }

    @Override
    public String toString() {
        return "BranchCommitMessage " + "serverAddr:" + serverAddr + "," + "tranIds:" + tranIds + "," + "branchIds:" + branchIds + "," + "dbName:" + dbName + "," + "udata:" + udata + "," + "commitMode:" + commitMode + "," + "retrySql:" + retrySql;
    }
}
