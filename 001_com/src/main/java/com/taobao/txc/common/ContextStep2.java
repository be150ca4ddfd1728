package com.taobao.txc.common;

/**
 * A phase-two request for one branch, as the resource manager keeps it until its undo log is
 * dropped (commit) or applied (rollback): the branch, its resource, the user data and retry SQL
 * the server sent, its commit mode, and whether the server deletes its row locks (isDelKey).
 */
public class ContextStep2 {
    private final String xid;
    private final long branchId;
    private final String dbname;
    private final String udata;
    private final CommitMode commitMode;
    private final String retrySql;
    /**
     * Kept as an int, not TrxLockMode. Compare it with getValue(): 1 deletes the locks, 0 keeps
     * them.
     */
    private final int isDelKey;

    public ContextStep2(String xid, long branchId, String dbname, String udata, byte commitMode, String retrySql,
                        int isDelKey) {
        this.xid = xid;
        this.branchId = branchId;
        this.dbname = dbname;
        this.udata = udata;
        // The byte widens to int. A number other than 1, 2 or 3 leaves commitMode null, and
        // toString then prints "null".
        this.commitMode = CommitMode.valueOf(commitMode);
        this.retrySql = retrySql;
        this.isDelKey = isDelKey;
    }

    public String getXid() {
        return xid;
    }

    public long getBranchId() {
        return branchId;
    }

    public String getDbname() {
        return dbname;
    }

    public String getUdata() {
        return udata;
    }

    public CommitMode getCommitMode() {
        return commitMode;
    }

    public String getRetrySql() {
        return retrySql;
    }

    public int getIsDelKey() {
        return isDelKey;
    }

    @Override
    public String toString() {
        return xid + ":" + branchId + " " + dbname + " " + commitMode;
    }
}
