/*
 * Requests the start of an RT branch: a resource name, the SQL text, an effective time and a
 * commit mode. encode writes dbName and sql as length-prefixed UTF-8 strings, with null as length
 * -1, then the 8-byte effectiveTime and one commitMode byte. decode reads them back from a
 * ByteBuffer in that same order.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

/**
 * Begins an RT branch on resource dbName whose sql the server retries until effectiveTime ms have
 * passed.
 */
public class BeginRetryBranchMessage extends BaseMessage implements Encodable {
    private static final long serialVersionUID = 1L;

    private String dbName;
    private String sql;
    private long effectiveTime;
    private byte commitMode;

    @Override
    public short getTypeCode() {
        return 15;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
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
        putString(out, dbName);
        putString(out, sql);
        out.writeLong(effectiveTime);
        // writeByte keeps the low 8 bits. commitMode is already a byte, so decode's in.get()
        // returns the same value, negative values included.
        out.writeByte(commitMode);
        return toBytes(out);
    }

    @Override
    public void decode(ByteBuffer in) {
        // A null dbName or sql comes back as null, because getString turns the -1 length into
        // null.
        dbName = getString(in);
        sql = getString(in);
        effectiveTime = in.getLong();
        commitMode = in.get();
    }

    @Override
    public String toString() {
        return "BeginRetryBranchMessage " + "dbName:" + dbName + "," + "sql:" + sql + "," + "effectiveTime:" + effectiveTime + "," + "commitMode:" + commitMode;
    }
}
