/*
 * Resource manager, registered under "rt", that opens branches for the current global transaction.
 * setBranchInvoker must run before beginBranch, because every request goes through the stored
 * RtBranchClient. Each attempt takes the branch request built from the data source and TxcContext,
 * records a rollback log, then sends the request synchronously. Read-lock and write-lock requests
 * are rejected with TxcException.
 */
package com.taobao.txc.rt;

import com.taobao.txc.branch.BranchManager;
import com.taobao.txc.branch.BranchServiceBase;
import com.taobao.txc.jdbc.TxcDataSourceManager;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginBranchMessage;
import com.taobao.txc.common.message.BeginBranchResultMessage;
import com.taobao.txc.parser.api.TxcDataSource;
import com.taobao.txc.callback.BranchInvoker;
import com.taobao.txc.message.BranchInfo;

public class RtResourceManager extends BranchManager {
    private static final LoggerWrap logger = LoggerInit.logger;

    private RtBranchClient invoker;

    /**
     * Looks up the manager registered as "rt"; the cast throws ClassCastException if that entry is
     * of another type.
     */
    public static RtResourceManager getInstance2(){
        RtResourceManager bm =
                (RtResourceManager) BranchServiceBase.getManager("rt");
        return bm;
    }


    @Override
    public void setBranchInvoker(BranchInvoker branchInvoker) {
        // Keeps a typed reference for getBranchInfo and sendSyncRequest; an argument that is not
        // an RtBranchClient fails this cast before the base class stores it.
        this.invoker = ((RtBranchClient) branchInvoker);
        super.setBranchInvoker(branchInvoker);
    }

    public BeginBranchResultMessage beginBranch(TxcDataSource datasource, String resourceId) {
        // At most ten attempts are made.
        return beginBranchWithRetry(datasource, resourceId, 10);
    }

    public BeginBranchResultMessage beginBranchWithRetry(TxcDataSource datasource,
                                                        String resourceId, int retry) {
        BeginBranchMessage request = new BeginBranchMessage();
        BeginBranchResultMessage result = null;

        request.setJdbcUrl(datasource.getJdbcUrl());
        request.setResourceId(resourceId);

        long xid = TxcContext.getCurrentXid();
        // A negative xid is treated as having no current transaction, so no request is sent.
        if (xid < 0L) {
          
          return null;
        }
        request.setXid(xid);
        request.setCommitMode((byte) CommitMode.COMMIT_RETRY_MODE.getValue());
        // With retry at zero, or with every attempt throwing, result stays null and null is
        // returned.
        for (int i = 0; i < retry; i++) {
          try {
            BranchInfo branchInfo = this.invoker.getBranchInfo();
    
            // The rollback log is inserted before the send on every attempt, so the insert happens
            // even when the send that follows fails.
            TxcDataSourceManager.insertRollbackLog(datasource, branchInfo.address);

            result = (BeginBranchResultMessage) this.invoker.sendSyncRequest(branchInfo.address,
                    branchInfo.channel, request, 30000L);
            return result;
          } catch (Exception e) {

            // An exception from any of these calls is logged, and the loop starts the next
            // attempt.
            logger.error(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
          }
        }
        return result;
    }

    @Override
    public void queryReadLocks(String xid, long startId, String values) {
        throw new TxcException("RtResourceManager unsupport queryReadLocks");
    }

    @Override
    public void addWriteLocks(String xid, long startId, String values) {
        throw new TxcException("MtResourceManager unsupport addWriteLocks");
    }
}
