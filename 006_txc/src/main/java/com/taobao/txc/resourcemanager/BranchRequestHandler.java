/*
 * Receives branch commit and rollback messages from the RPC clients, routes each one to the MT or
 * the AT resource manager, and sends a result message back on the matching client. A message goes
 * the MT way only when the MT manager and MT client are both set and the manager reports the
 * message's dbName as an MT branch; otherwise the AT pair is used if both of its halves are set.
 * The setters must run before register, which installs this object as the listener on whichever
 * clients are present. Rollbacks also write analyze records that show whether the response was
 * delivered.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.rpc.api.ClientMessageListener;

import java.util.List;

public class BranchRequestHandler implements ClientMessageListener {

    /**
     * Each manager/client pair is used only when both halves are non-null.
     */
    private IRmRpcClient atRpcClient;

    private ResourceManager atResourceManager;

    private IRmRpcClient mtRpcClient;

    private MtResourceManager mtResourceManager;

    public void setMtResourceManager(MtResourceManager mtResourceManager) {
        this.mtResourceManager = mtResourceManager;
    }

    private static final LoggerWrap logger = LoggerInit.logger;

    @Override
    public void onMessage(final long remoteBranchId, final String remoteRpcId, final Object msg) {
        logger.info("onMessage:" + msg);
        // Only logs a diagnostic error with a stack trace; the message is still handled on the
        // current thread.
        if (Thread.currentThread().getName().startsWith("nio")) {
            logger.error(TxcErrCode.Diagnose.errCode, "onMessage goto nio thread",
                    new RuntimeException("shouldn't in nio thread."));
        }
        // Any other message type is ignored and gets no response.
        if (msg instanceof BranchCommitMessage) {
            handleCommit(remoteBranchId, remoteRpcId, msg);
        } else if (msg instanceof BranchRollbackMessage) {
            handleRollback(remoteBranchId, remoteRpcId, msg);
        }
    }

    /**
     * Fills the response with the request's branch and tran ids, runs the rollback, then tries to
     * answer. When neither pair is usable, no rollback runs and no response is sent.
     */
    private void handleRollback(final long remoteBranchId, final String remoteRpcId, final Object msg) {
        BranchRollbackMessage rollbackRequest = (BranchRollbackMessage) msg;
        if (logger.isDebugEnabled()) {
            logger.debug("begin branch rollback:" + rollbackRequest);
        }
        BranchRollbackResultMessage rollbackResponse = new BranchRollbackResultMessage();
        rollbackResponse.setBranchId(rollbackRequest.getBranchId());

        rollbackResponse.setTranId(rollbackRequest.getTranId());

        if (logger.isAnalyzeEnabled()) {
            // The return value is dropped here; the analyze records call getLastCost again after
            // the rollback.
            AnalyzeLogger.getInstance().getLastCost();
        }
        try {
            // The manager gets serverAddr:tranId as its first argument; for example, server srv
            // and tranId 42 give srv:42.
            String branchKey = rollbackRequest.getServerAddr() + ":" + rollbackRequest.getTranId();
            if (mtResourceManager != null && mtResourceManager.isMtBranch(rollbackRequest.getDbName())
                    && mtRpcClient != null) {
                // On the MT path a failed send is only logged, and no analyze record is written.
                mtResourceManager.branchRollback(branchKey, rollbackRequest.getBranchId(), // branchID
                        rollbackRequest.getDbName(),
                        rollbackRequest.getUdata(),
                        rollbackRequest.getCommitMode());
                rollbackResponse.setResult(ResultCode.OK.getCode());
                try {
                    mtRpcClient.sendResponse(remoteBranchId, remoteRpcId, rollbackResponse);
                } catch (Throwable tw) {
                    logger.error("", "send response error", tw);
                }
            } else {
                if (atResourceManager != null && atRpcClient != null) {
                    // Unlike the MT call, the AT call also passes the request's isDelLock value.
                    atResourceManager.branchRollback(branchKey, rollbackRequest.getBranchId(), // branchID
                            rollbackRequest.getDbName(),
                            rollbackRequest.getUdata(),
                            rollbackRequest.getCommitMode(),
                            rollbackRequest.getIsDelLock());
                    rollbackResponse.setResult(ResultCode.OK.getCode());
                    if (logger.isDebugEnabled()) {
                        logger.debug("branch rollback result:" + rollbackResponse);
                    }
                    try {
                        atRpcClient.sendResponse(remoteBranchId, remoteRpcId, rollbackResponse);

                        // 输出日志
                        if (logger.isAnalyzeEnabled()) {
                            // Fields: branch key, branch id, "rollback", result code, "1" when the
                            // response was sent, cost, error message, send error.
                            logger.analyze("tran.branch.end", "{}|{}|{}|{}|{}|{}|{}|{}",
                                    new Object[] { rollbackRequest.getServerAddr() + ":" + rollbackRequest.getTranId(),
                                            rollbackRequest.getBranchId(), "rollback", rollbackResponse.getResult(),
                                            "1", AnalyzeLogger.getInstance().getLastCost(), "", "" });
                        }
                    } catch (Throwable tw) {
                        logger.error("", "send successful response error", tw);
                        // 输出日志
                        if (logger.isAnalyzeEnabled()) {
                            logger.analyze("tran.branch.end", "{}|{}|{}|{}|{}|{}|{}|{}",
                                    new Object[] { rollbackRequest.getServerAddr() + ":" + rollbackRequest.getTranId(),
                                            rollbackRequest.getBranchId(), "rollback", rollbackResponse.getResult(),
                                            "0", AnalyzeLogger.getInstance().getLastCost(), "", tw.getMessage() });
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error(TxcErrCode.HandleBranchRollBack.errCode, e.getMessage(), e);
            // A TxcException keeps its own result code; any other exception is reported as
            // SYSTEMERROR.
            if (e instanceof TxcException) {
                rollbackResponse.setResult(((TxcException) e).getResult());
            } else {
                rollbackResponse.setResult(ResultCode.SYSTEMERROR.getCode());
            }
            rollbackResponse.setMsg(e.getMessage());
            try {
                // Routing is checked again with the same conditions as above to pick the client
                // for the error response.
                if (mtResourceManager != null && mtResourceManager.isMtBranch(rollbackRequest.getDbName())
                        && mtRpcClient != null) {
                    mtRpcClient.sendResponse(remoteBranchId, remoteRpcId, rollbackResponse);
                } else {
                    if (atResourceManager != null && atRpcClient != null) {
                        atRpcClient.sendResponse(remoteBranchId, remoteRpcId, rollbackResponse);
                    }
                }

                // 输出日志
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.branch.end", "{}|{}|{}|{}|{}|{}|{}|{}", new Object[] {
                            rollbackRequest.getServerAddr() + ":" + rollbackRequest.getTranId(),
                            rollbackRequest.getBranchId(), "rollback", rollbackResponse.getResult(), "1",
                            AnalyzeLogger.getInstance().getLastCost(),
                            rollbackResponse.getMsg(), "" });
                }

            } catch (Throwable tw) {
                // If the error response cannot be sent, the failure is logged and recorded with
                // "0"; nothing is rethrown.
                logger.error("", "send failed response error", tw);
                // 输出日志
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.branch.end", "{}|{}|{}|{}|{}|{}|{}|{}", new Object[] {
                            rollbackRequest.getServerAddr() + ":" + rollbackRequest.getTranId(),
                            rollbackRequest.getBranchId(), "rollback", rollbackResponse.getResult(), "0",
                            AnalyzeLogger.getInstance().getLastCost(),
                            rollbackResponse.getMsg(), tw.getMessage() });
                }
            }
        }
    }

    /**
     * Commits every branch in the message in list order, then answers once for the whole batch.
     */
    private void handleCommit(final long remoteBranchId, final String remoteRpcId, final Object msg) {
        BranchCommitMessage commitRequest = (BranchCommitMessage) msg;
        List<Long> branchids = commitRequest.getBranchIds();

        List<Long> gids = commitRequest.getTranIds();

        String gidPrefix = commitRequest.getServerAddr();

        String resId = commitRequest.getDbName();
        String xid = commitRequest.getUdata();
        byte mode = commitRequest.getCommitMode();
        String appData = commitRequest.getRetrySql();

        IRmRpcClient client = null;
        ResourceManager rm = null;
        // If neither pair is usable, the RuntimeException goes out of onMessage and no response is
        // sent.
        if (mtResourceManager == null || !mtResourceManager.isMtBranch(resId)
                || mtRpcClient == null) {

            if (atResourceManager == null || atRpcClient == null) {
                throw new RuntimeException("branch commit request IRmRpcClient is null!");
            } else {
                client = atRpcClient;
                rm = atResourceManager;
            }
        } else {
            client = mtRpcClient;
            rm = mtResourceManager;
        }

        BranchCommitResultMessage commitResponse = new BranchCommitResultMessage();
        commitResponse.setBranchIds(branchids);
        commitResponse.setTranIds(gids);

        try {
            // branchIds and tranIds are parallel lists read by index. For example, branchIds [7,
            // 8] with tranIds [42, 43] and serverAddr srv commit (srv:42, 7) and then (srv:43, 8).
            // A shorter tranIds list raises IndexOutOfBoundsException, which the catch below
            // handles.
            for (int i = 0; i < branchids.size(); i++) {
                Long branchId = branchids.get(i);
                Long gid = gids.get(i);

                rm.branchCommit(gidPrefix + ":" + gid,
                        branchId, resId, xid, mode, appData);
            }

            commitResponse.setResult(ResultCode.OK.getCode());
            client.sendResponse(remoteBranchId, remoteRpcId, commitResponse);
        } catch (Exception e) {
            logger.error(TxcErrCode.HandleBranchCommit.errCode, e.getMessage(), e);
            commitResponse.setResult(ResultCode.SYSTEMERROR.getCode());
            commitResponse.setMsg(e.getMessage());
            client.sendResponse(remoteBranchId, remoteRpcId, commitResponse);
        }
    }

    public void setAtResourceManager(ResourceManager atResourceManager) {
        this.atResourceManager = atResourceManager;
    }

    public void setAtRpcClient(IRmRpcClient atRpcClient) {
        this.atRpcClient = atRpcClient;
    }

    public void setMtRpcClient(IRmRpcClient mtRpcClient) {
        this.mtRpcClient = mtRpcClient;
    }

    /**
     * Call after the setters; a client that is still null gets no listener.
     */
    public void register() {

        if (atRpcClient != null) {
            atRpcClient.setClientMessageListener(this);
        }

        if (mtRpcClient != null) {
            mtRpcClient.setClientMessageListener(this);
        }
    }
}
