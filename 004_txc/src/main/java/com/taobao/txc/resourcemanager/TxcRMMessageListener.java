/*
 * Receives branch commit and branch rollback requests from the transaction server, runs them on a
 * resource manager and sends a result message back over the matching RPC client. A request goes to
 * the MT manager when one is set, reports the database name as an MT branch and has its own
 * client. Otherwise it goes to the default manager and client. The setters must be called before
 * init, which registers this listener on each client that is set.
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

public class TxcRMMessageListener implements ClientMessageListener {

    private IRmRpcClient rmRpcClient;
    private IRmRpcClient mtRmRpcClient;
    private ResourceManager resourceManager;
    private static final LoggerWrap logger = LoggerInit.logger;
    private MtResourceManager mtResourceManager;

    public void setMtResourceManager(MtResourceManager mtResourceManager) {
        this.mtResourceManager = mtResourceManager;
    }

    /**
     * Other message types are logged and ignored. Running on a thread whose name starts with "nio"
     * is only reported, with a stack trace for diagnosis, and the message is still handled.
     */
    @Override
    public void onMessage(long messageId, String serverAddress, Object message) {
        logger.info("onMessage:" + message);
        if (Thread.currentThread().getName().startsWith("nio")) {
            logger.error(TxcErrCode.Diagnose.errCode, "onMessage goto nio thread", new RuntimeException(
                    "shouldn't in nio thread."));
        }
        if (message instanceof BranchCommitMessage) {
            handleBranchCommit(messageId, serverAddress, message);
        } else if (message instanceof BranchRollbackMessage) {
            handleBranchRollback(messageId, serverAddress, message);
        }
    }

    /**
     * Rolls back one branch identified by serverAddr:tranId and answers with OK. On an exception
     * it answers with the TxcException's result code or SYSTEMERROR, plus the exception message.
     * If neither route is available, nothing is rolled back and no response is sent.
     */
    private void handleBranchRollback(long messageId, String serverAddress, Object message) {
        BranchRollbackMessage msg = (BranchRollbackMessage) message;
        BranchRollbackResultMessage resultMessage = new BranchRollbackResultMessage();
        resultMessage.setBranchId(msg.getBranchId());
        resultMessage.setTranId(msg.getTranId());
        if (logger.isAnalyzeEnabled()) {
            AnalyzeLogger.getInstance().getLastCost();
        }
        try {
            String xid = msg.getServerAddr() + ":" + msg.getTranId();
            // The error path below repeats this same test, so the failure response goes to the
            // client that would have carried the success response.
            if (mtResourceManager != null && mtResourceManager.isMtBranch(msg.getDbName()) && mtRmRpcClient != null) {
                mtResourceManager.branchRollback(xid, msg.getBranchId(), msg.getDbName(), msg.getUdata(), msg.getCommitMode());
                resultMessage.setResult(ResultCode.OK.getValue());
                try {
                    mtRmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
                } catch (Throwable e) {
                    logger.error("", "send response error", e);
                }
            } else if (resourceManager != null && rmRpcClient != null) {
                resourceManager.branchRollback(xid, msg.getBranchId(), msg.getDbName(), msg.getUdata(), msg.getCommitMode(), msg.getIsDelLock());
                resultMessage.setResult(ResultCode.OK.getValue());
                try {
                    rmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
                    if (logger.isAnalyzeEnabled()) {
                        // Analyze lines are '|' separated. The field after the result is 1 when
                        // the response was sent and 0 when sending failed.
                        logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|1|{}||", msg.getServerAddr(),
                                msg.getTranId(), msg.getBranchId(), resultMessage.getResult(),
                                AnalyzeLogger.getInstance().getLastCost());
                    }
                } catch (Throwable e) {
                    logger.error("", "send successful response error", e);
                    if (logger.isAnalyzeEnabled()) {
                        String emsg = e.getMessage();
                        if (emsg != null) {
                            // Replaces '|' in the error text with char 31 so the text cannot add
                            // fields to the analyze line. A null message becomes "unknown".
                            emsg = emsg.replace('|', ((char) 31));
                        } else {
                            emsg = "unknown";
                        }
                        logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|0|{}||{}", msg.getServerAddr(),
                                msg.getTranId(), msg.getBranchId(), resultMessage.getResult(),
                                AnalyzeLogger.getInstance().getLastCost(), emsg);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(TxcErrCode.HandleBranchRollBack.errCode, e.getMessage(), e);
            // Keeps the manager's own result code for a TxcException so the server sees why the
            // rollback failed.
            if (e instanceof TxcException) {
                resultMessage.setResult(((TxcException) e).getResult());
            } else {
                resultMessage.setResult(ResultCode.SYSTEMERROR.getValue());
            }
            resultMessage.setMsg(e.getMessage());
            try {
                if (mtResourceManager != null && mtResourceManager.isMtBranch(msg.getDbName()) && mtRmRpcClient != null) {
                    mtRmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
                } else if (resourceManager != null && rmRpcClient != null) {
                    rmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
                }
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|1|{}|{}|", msg.getServerAddr(),
                            msg.getTranId(), msg.getBranchId(), resultMessage.getResult(),
                            AnalyzeLogger.getInstance().getLastCost(), resultMessage.getMsg());
                }
            } catch (Throwable e2) {
                // A failure to send the error response is only logged, and the server gets no
                // answer for this request.
                logger.error("", "send failed response error", e2);
                if (logger.isAnalyzeEnabled()) {
                    String emsg = e2.getMessage();
                    if (emsg != null) {
                        emsg = emsg.replace('|', ((char) 31));
                    } else {
                        emsg = "unknown";
                    }
                    logger.analyze("tran.branch.end", "{}:{}|{}|rollback|{}|0|{}|{}|{}", msg.getServerAddr(),
                            msg.getTranId(), msg.getBranchId(), resultMessage.getResult(),
                            AnalyzeLogger.getInstance().getLastCost(), resultMessage.getMsg(), emsg);
                }
            }
        }
    }

    /**
     * Commits a batch in which branch ids and transaction ids are paired by index, each under the
     * XID serverAddr:tranId. All branches share the same database name, udata, commit mode and
     * retry SQL. One response covers the whole batch: OK only if every branchCommit returns,
     * otherwise SYSTEMERROR with the first exception's message. Branches after the failing one are
     * not attempted, and a shorter tranIds list fails the same way once the index runs past it.
     */
    private void handleBranchCommit(long messageId, String serverAddress, Object message) {
        BranchCommitMessage msg = (BranchCommitMessage) message;
        List<Long> bids = msg.getBranchIds();
        List<Long> tranids = msg.getTranIds();
        String servAddr = msg.getServerAddr();
        String dbName = msg.getDbName();
        String udata = msg.getUdata();
        byte commitMode = msg.getCommitMode();
        String retrySql = msg.getRetrySql();
        IRmRpcClient thisRmRpcClient = null;
        ResourceManager thisResourceManager = null;
        if (mtResourceManager != null && mtResourceManager.isMtBranch(dbName) && mtRmRpcClient != null) {
            thisRmRpcClient = mtRmRpcClient;
            thisResourceManager = mtResourceManager;
        } else if (resourceManager != null && rmRpcClient != null) {
            thisRmRpcClient = rmRpcClient;
            thisResourceManager = resourceManager;
        } else {
            // Thrown before any response is built, so with no usable route the server receives no
            // answer.
            throw new RuntimeException("branch commit request IRmRpcClient is null!");
        }
        BranchCommitResultMessage resultMessage = new BranchCommitResultMessage();
        resultMessage.setBranchIds(bids);
        resultMessage.setTranIds(tranids);
        try {
            for (int i = 0; i < bids.size(); i++) {
                Long bid = bids.get(i);
                Long tranid = tranids.get(i);
                String xid = servAddr + ":" + tranid;
                thisResourceManager.branchCommit(xid, bid, dbName, udata, commitMode, retrySql);
            }
            resultMessage.setResult(ResultCode.OK.getValue());
            thisRmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
        } catch (Exception e) {
            logger.error(TxcErrCode.HandleBranchCommit.errCode, e.getMessage(), e);
            // Unlike rollback, a TxcException's own result code is not kept here; every failure
            // reports SYSTEMERROR.
            resultMessage.setResult(ResultCode.SYSTEMERROR.getValue());
            resultMessage.setMsg(e.getMessage());
            thisRmRpcClient.sendResponse(messageId, serverAddress, resultMessage);
        }
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void setRmRpcClient(IRmRpcClient rmRpcClient) {
        this.rmRpcClient = rmRpcClient;
    }

    public void setMtRmRpcClient(IRmRpcClient mtRmRpcClient) {
        this.mtRmRpcClient = mtRmRpcClient;
    }

    /**
     * Both clients may share this one listener, since the branch handlers pick the route for each
     * message.
     */
    public void init() {
        if (rmRpcClient != null) rmRpcClient.setClientMessageListener(this);
        if (mtRmRpcClient != null) mtRmRpcClient.setClientMessageListener(this);
    }
}
