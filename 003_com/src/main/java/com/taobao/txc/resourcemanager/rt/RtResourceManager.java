/*
 * Registers RT branches with a branch server in retry commit mode. attachBranch must supply an
 * RtBranchClient before registerBranch is used. Each attempt picks an endpoint from that client,
 * binds the branch to its address in BranchRegistry and sends an RtRequest.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.client.rpc.RpcClient;
import com.taobao.txc.client.support.BranchEndpoint;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RtRequest;
import com.taobao.txc.common.message.RtResponse;
import com.taobao.txc.resourcemanager.BaseResourceManager;
import com.taobao.txc.resourcemanager.ResourceManagerRegistry;
import com.taobao.txc.resourcemanager.branch.BranchRegistry;
import com.taobao.txc.resourcemanager.branch.model.BranchInfo;

/**
 * RT 模式分支的注册
 */
public class RtResourceManager extends BaseResourceManager {
    private static final LoggerWrap    logger = LoggerInit.logger;

    private RtBranchClient branchClient;

    public static RtResourceManager getInstance() {
        return (RtResourceManager) ResourceManagerRegistry.getResourceManager("rt");
    }

    @Override
    public void attachBranch(RpcClient rpcClient) {
        branchClient = (RtBranchClient)rpcClient;
        super.attachBranch(rpcClient);
    }

    public RtResponse registerBranch(BranchInfo branchInfo, String xid) {
        // Uses 10 attempts.
        return registerBranchWithRetry(branchInfo, xid, 10);
    }

    /**
     * Returns null when there is no current transaction (id below zero) or when every attempt
     * throws. Each attempt may pick a different endpoint and rebinds the branch before sending,
     * with a 30000 ms timeout. For example, with 10 tries and two failures, the third response is
     * returned and the branch stays bound to the third endpoint.
     */
    public RtResponse registerBranchWithRetry(BranchInfo branchInfo, String xid, int retryTimes) {
        RtRequest request = new RtRequest();
        RtResponse response = null;
        request.setResourceKey(branchInfo.getResourceKey());
        request.setXid(xid);

        long transactionId = TxcContext.currentTransactionId();
        if (transactionId < 0) {
            return null;
        }
        request.setTransactionId(transactionId);
        request.setCommitMode((byte)CommitMode.COMMIT_RETRY_MODE.getValue());

        for (int i = 0; i < retryTimes; i++) {
            try {
                BranchEndpoint endpoint = branchClient.selectEndpoint();
                BranchRegistry.bind(branchInfo, endpoint.address);
                response = (RtResponse)branchClient.sendRequest(endpoint.address, endpoint.serverKey, request, 30000l);
                break;
            } catch (Exception e) {
                logger.logError(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
            }
        }
        return response;
    }

    @Override
    public void queryReadLocks(String resourceId, long transactionId, String xid) {
        throw new TxcException("RtResourceManager unsupport queryReadLocks");
    }
}
