/*
 * Receives branch commit and rollback requests from RPC channels, passes each to a resource
 * manager, and sends the result back on the matching channel. There are two routes. The MT route
 * is used when an MT resource manager is set, it recognises the request's database name as an MT
 * branch, and the MT channel is present; otherwise the configured branch committer and the TC
 * channel handle the request. The setters must supply managers and channels before register()
 * attaches this listener. Failures become error responses that carry a result code and message,
 * and rollback outcomes also go to the analyze log when it is enabled.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.rpc.api.ClientMessageListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.List;

public class RmBranchListener implements ClientMessageListener {
    /**
     * Channel for branches handled by branchCommitter.
     */
    private IRmRpcClient tcChannel;
    
    /**
     * Channel for branches that the MT resource manager claims.
     */
    private IRmRpcClient mtChannel;
    
    /**
     * Handles non-MT branches; it is whichever ResourceManager was given to setResourceManager.
     */
    private ResourceManager branchCommitter;

    private static final LoggerWrap logger = LoggerInit.logger;

    private MtResourceManager mtResourceManager;


    public void setMtResourceManager(MtResourceManager mtResourceManager) {
        this.mtResourceManager = mtResourceManager;
    }

    /**
     * Dispatches on message type; any other message object is only logged.
     */
    @Override
    public void onMessage(long requestId, String address, Object obj) {
        logger.info("onMessage:" + obj);
        String name = Thread.currentThread().getName();
        // branch requests are expected to be handled outside the nio threads
        if(name.startsWith("nio")) {
            // Only logs the problem, with a stack trace, and processing continues on this thread.
            logger.error(TxcErrCode.Diagnose.errCode, "onMessage goto nio thread", new RuntimeException("shouldn't in nio thread."));
        }
        
        if(obj instanceof BranchCommitMessage) {
            onCommitRequest(requestId, address, obj);
        } else if(obj instanceof BranchRollbackMessage) {
            onRollbackRequest(requestId, address, obj);
        }
    }

    /**
     * Rolls back a single branch and answers with a result message that echoes the request's
     * branch and transaction ids.
     */
    private void onRollbackRequest(long requestId, String address, Object obj) {
        BranchRollbackMessage batchRequest = (BranchRollbackMessage) obj;

        BranchRollbackResultMessage batchResponse = new BranchRollbackResultMessage();
        batchResponse.setBranchId(batchRequest.getBranchId());
        batchResponse.setTranId(batchRequest.getTranId());

        // Reads the analyzer's cost once before the rollback starts, when analyze logging is on.
        if (logger.isAnalyzeEnabled()) {
            AnalyzeLogger.getInstance().getLastCost();
        }
        try {
            // Global transaction name is the server address, a colon, then the transaction id; for
            // example "srv" and 42 give "srv:42".
            String tranBranchId = batchRequest.getServerAddr() + ":" + batchRequest.getTranId();

            // MT route: the five-argument branchRollback, with no phase; a failure to send the
            // response is only logged, and nothing goes to the analyze log.
            if (this.mtResourceManager != null && this.mtResourceManager.isMtBranch(batchRequest.getDbName()) && mtChannel != null) {
                this.mtResourceManager.branchRollback(tranBranchId, batchRequest.getBranchId(), batchRequest.getDbName(), batchRequest.getUdata(), batchRequest.getCommitMode());

                batchResponse.setResult(ResultCode.OK.getValue());
                try {
                    mtChannel.sendResponse(requestId, address, batchResponse);
                } catch (Throwable e1) {
                    logger.error("", "send response error", e1);
                }
            }  else if(branchCommitter != null && tcChannel != null) {
                // TC route: the request's isDelLock value is passed as the sixth argument.
                branchCommitter.branchRollback(tranBranchId, batchRequest.getBranchId(), batchRequest.getDbName(), batchRequest.getUdata(), batchRequest.getCommitMode(), batchRequest.getIsDelLock());

                batchResponse.setResult(ResultCode.OK.getValue());
                try {
                    tcChannel.sendResponse(requestId, address, batchResponse);
                    if (logger.isAnalyzeEnabled()) {
                        logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|1|{}||", batchRequest.getServerAddr(),
                            batchRequest.getTranId(), batchRequest.getBranchId(), batchResponse.getResult(),
                            AnalyzeLogger.getInstance().getLastCost());
                    }
                } catch (Throwable e) {
                    logger.error("", "send successful response error", e);
                    if (logger.isAnalyzeEnabled()) {
                        String errMsg = e.getMessage();
                        if (errMsg != null) {
                            // Control character 31 replaces '|' so the message cannot split the
                            // pipe-delimited analyze record.
                            errMsg = errMsg.replace('|', (char) 31);
                        } else {
                            errMsg = "unknown";
                        }
                        logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|0|{}||{}", batchRequest.getServerAddr(),
                            batchRequest.getTranId(), batchRequest.getBranchId(), batchResponse.getResult(),
                            AnalyzeLogger.getInstance().getLastCost(), errMsg);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the rollback becomes an error response: a TxcException keeps its
            // own result code, and every other exception maps to SYSTEMERROR.
            logger.error(TxcErrCode.HandleBranchRollBack.errCode, e
                .getMessage(), e);

            if (e instanceof TxcException) {
                TxcException rmEx = (TxcException) e;
                batchResponse.setResult(rmEx.getResult());
            } else {
                batchResponse.setResult(ResultCode.SYSTEMERROR.getValue());
            }

            batchResponse.setMsg(e.getMessage());

            try {
                // Repeats the routing test to choose the channel for the error response.
                if (this.mtResourceManager != null && this.mtResourceManager.isMtBranch(batchRequest.getDbName()) && mtChannel != null) {
                    mtChannel.sendResponse(requestId, address, batchResponse);
                } else if(branchCommitter != null && tcChannel != null) {
                    tcChannel.sendResponse(requestId, address, batchResponse);
                }
                // The sixth field is 1 here and 0 in the catch below, where sending failed.
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|1|{}|{}|",
                        batchRequest.getServerAddr(), batchRequest.getTranId(), batchRequest.getBranchId(), batchResponse.getResult(),
                        AnalyzeLogger.getInstance().getLastCost(), batchResponse.getMsg());
                }
            } catch (Throwable e2) {
                logger.error("", "send failed response error", e2);
                if (logger.isAnalyzeEnabled()) {
                    String errMsg = e2.getMessage();
                    if (errMsg != null) {
                        errMsg = errMsg.replace('|', (char) 31);
                    } else {
                        errMsg = "unknown";
                    }
                    logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|0|{}|{}|{}", batchRequest.getServerAddr(),
                        batchRequest.getTranId(), batchRequest.getBranchId(), batchResponse.getResult(),
                        AnalyzeLogger.getInstance().getLastCost(), batchResponse.getMsg(), errMsg);
                }
            }
        }
    }

    /**
     * Commits a batch: branchIds and tranIds are parallel lists, index i pairs branch i with
     * transaction i, and a single response covers the whole batch.
     */
    private void onCommitRequest(long requestId, String address, Object obj) {
        BranchCommitMessage batchRequest = (BranchCommitMessage) obj;
        List<Long> branchIds = batchRequest.getBranchIds();
        List<Long> transIds = batchRequest.getTranIds();
        String tracId = batchRequest.getServerAddr();
        String resourceId = batchRequest.getDbName();
        String appName = batchRequest.getUdata();
        byte mode = batchRequest.getCommitMode();
        String applicationData = batchRequest.getRetrySql();
        IRmRpcClient responder = null;
        ResourceManager committer = null;
        
        // The route is chosen once for the whole batch from the database name; if neither route is
        // available, a RuntimeException is thrown and no response is sent.
        if(this.mtResourceManager != null && this.mtResourceManager.isMtBranch(resourceId) && mtChannel != null) {
            responder = mtChannel;
            committer =  this.mtResourceManager;
        } else if(branchCommitter != null && tcChannel != null) {
            responder = tcChannel;
            committer =  branchCommitter;
        } else {
            throw new RuntimeException("branch commit request IRmRpcClient is null!");
        }
        
        BranchCommitResultMessage batchResponse = new BranchCommitResultMessage();
        batchResponse.setBranchIds(branchIds);
        batchResponse.setTranIds(transIds);
        try {
            // Stops at the first failing pair; with three pairs and a failure at index 1, index 0
            // has been processed, index 2 is skipped, and the batch reports SYSTEMERROR.
            for (int i = 0; i < branchIds.size(); i++) {
                Long branchId = branchIds.get(i);
                Long transId = transIds.get(i);
                // Every pair shares the mode, the resource and the retry SQL; only the ids vary,
                // and the transaction id gets the server-address prefix used for rollback.
                committer.branchCommit(tracId + ":" + transId, branchId, resourceId, appName, mode, applicationData);
            }
            batchResponse.setResult(ResultCode.OK.getValue());
            responder.sendResponse(requestId, address, batchResponse);
        } catch (Exception e1) {
            logger.error(TxcErrCode.HandleBranchCommit.errCode, e1
                .getMessage(), e1);
            // Unlike rollback, every commit failure maps to SYSTEMERROR, including a TxcException.
            batchResponse.setResult(ResultCode.SYSTEMERROR.getValue());
            batchResponse.setMsg(e1.getMessage());
            // An exception while sending this error response propagates to the caller of
            // onMessage.
            responder.sendResponse(requestId, address, batchResponse);
        }
    }

    public void setResourceManager(ResourceManager branchCommitter) {
        this.branchCommitter = branchCommitter;
    }

    public void setTcChannel(IRmRpcClient tcChannel) {
        this.tcChannel = tcChannel;
    }

    public void setMtChannel(IRmRpcClient mtChannel) {
        this.mtChannel = mtChannel;
    }

    /**
     * Call this after the channel setters; null channels are skipped, and the same listener serves
     * both channels.
     */
    public void register() {
        if(tcChannel != null) {
            tcChannel.setClientMessageListener(this);
        }
        if (mtChannel != null) {
            mtChannel.setClientMessageListener(this);
        }
    }
}
