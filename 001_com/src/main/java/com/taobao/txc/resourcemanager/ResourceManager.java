package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

/**
 * A resource manager of one branch type (AT, MT or RT). In phase one it registers branches and
 * reports their status to the server through its message sender; in phase two the server's
 * branch commit and rollback requests are handed to it by TxcRMMessageListener.
 */
public interface ResourceManager {

    /**
     * Registers a branch of the current global transaction and returns its branch id.
     *
     * @param key         resource key: the dbName of an AT data source or the name of an MT branch
     * @param businessKey the row locks the branch takes, or null
     * @param commitMode  how the branch is committed
     */
    public long register(String key, String businessKey, CommitMode commitMode) throws TxcException;

    /**
     * Reports the phase-one outcome of a branch of the current global transaction.
     */
    public void reportStatus(long branchId, boolean success, String key, String udata) throws TxcException;

    /**
     * Phase two: commits a branch.
     */
    public void branchCommit(String xid, long branchId, String key, String udata, byte commitMode, String retrySql)
            throws TxcException;

    /**
     * Phase two: rolls a branch back.
     */
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode)
            throws TxcException;

    /**
     * Phase two: rolls a branch back; isDelKey tells whether the server deletes the branch's row locks.
     */
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode, int isDelKey)
            throws TxcException;

    /**
     * Asks the server whether the given rows are write-locked by another global transaction; throws
     * when they are.
     */
    public void queryReadLocks(String key, long tranId, String writeKeys) throws TxcException;

    /**
     * Setting for how often a status report is tried again; the interface sets no range for it.
     */
    public int getReportRetryTime();

    public void setReportRetryTime(int reportRetryTime);

    /**
     * Phase-one requests such as register and reportStatus reach the server through this sender,
     * so it must be set before the first branch registers.
     */
    public TxcClientMessageSender getClientMessageSender();

    public void setClientMessageSender(TxcClientMessageSender clientMessageSender);
}
