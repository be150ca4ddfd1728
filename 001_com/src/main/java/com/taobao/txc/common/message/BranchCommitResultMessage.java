/*
 * Answers a branch commit with the ResultMessage fields, then tranIds and branchIds, each as a
 * 4-byte count followed by 8-byte longs. encode sizes a fresh buffer to fit the lists, and
 * readFields reads the lists after super.readFields in the order they were written.
 */
package com.taobao.txc.common.message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a resource manager to BranchCommitMessage.
 */
public class BranchCommitResultMessage extends ResultMessage {
    private static final long serialVersionUID = 1L;

    private List<Long> tranIds;
    private List<Long> branchIds;

    public BranchCommitResultMessage() {
        buffer = ByteBuffer.allocate(8192);
    }

    @Override
    public short getTypeCode() {
        return 4;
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

    @Override
    public byte[] encode() {
        int idCount = (tranIds == null ? 0 : tranIds.size()) + (branchIds == null ? 0 : branchIds.size());
        // A new buffer is allocated on each call, with 8192 bytes plus 8 per id. For example, 3
        // tranIds and 3 branchIds give 8192 + 48 = 8240 bytes, so long id lists still fit. It is
        // assigned before super.encode() runs, so anything that call puts in buffer lands in this
        // new buffer.
        buffer = ByteBuffer.allocate(8192 + idCount * 8);
        super.encode();
        // A null list is sent as count 0 and read back as an empty list.
        buffer.putInt(tranIds == null ? 0 : tranIds.size());
        if (tranIds != null) {
            for (Long id : tranIds) {
                buffer.putLong(id);
            }
        }
        buffer.putInt(branchIds == null ? 0 : branchIds.size());
        if (branchIds != null) {
            for (Long id : branchIds) {
                buffer.putLong(id);
            }
        }
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
        // Reading starts wherever super.readFields left the buffer position.
        int tranIdsSize = buffer.getInt();
        tranIds = new ArrayList<Long>(tranIdsSize);
        for (int i = 0; i < tranIdsSize; i++) {
            tranIds.add(buffer.getLong());
        }
        int branchIdsSize = buffer.getInt();
        branchIds = new ArrayList<Long>(branchIdsSize);
        for (int i = 0; i < branchIdsSize; i++) {
            branchIds.add(buffer.getLong());
        }
    }

    @Override
    public String toString() {
        return "BranchCommitResultMessage result:" + getResult() + ",msg:" + getMsg() + ",tranIds:" + tranIds + ",branchIds:" + branchIds;
    }
}
