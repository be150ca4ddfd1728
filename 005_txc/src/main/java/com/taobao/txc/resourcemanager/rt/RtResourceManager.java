/*
 * Resource manager for rt mode, obtained from ResourceManagerFactory under the key "rt". It sends
 * a BeginRtBranch request carrying a data source URL, SQL and the current transaction id to a
 * server picked by its RmRpcClient, and retries on failure. setRmClient must run before
 * sendWithRetry, which reads the rmClient field.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginRtBranchRequest;
import com.taobao.txc.common.message.BeginRtBranchResponse;
import com.taobao.txc.resourcemanager.BaseResourceManager;
import com.taobao.txc.resourcemanager.ResourceManagerFactory;
import com.taobao.txc.resourcemanager.datasource.DataSourceRegistry;
import com.taobao.txc.resourcemanager.jdbc.api.DataSourceWrapper;
import com.taobao.txc.rpc.api.RpcClient;
import com.taobao.txc.rpc.netty.ChannelInfo;

/**
 * 
 * rt 模式的 ResourceManager
 *
 */
public class RtResourceManager extends BaseResourceManager {
    private static final LoggerWrap logger = LoggerInit.logger;
    private RmRpcClient rmClient;

    public static RtResourceManager getInstance() {
        return (RtResourceManager)ResourceManagerFactory.getResourceManager("rt");
    }
    
    @Override
    public void setRmClient(RpcClient b) {
        // The cast requires an RmRpcClient; any other RpcClient throws ClassCastException here,
        // before the base class receives it.
        rmClient = (RmRpcClient) b;
        super.setRmClient(b);
    }

    public BeginRtBranchResponse sendWithRetry(DataSourceWrapper ds, String sql) {
        return sendWithRetry(ds, sql, 10);
    }
    
    public BeginRtBranchResponse sendWithRetry(DataSourceWrapper ds, String sql, int retryTimes) {
        BeginRtBranchRequest request = new BeginRtBranchRequest();
        BeginRtBranchResponse response = null;
        request.setUrl(ds.getUrl());
        request.setSql(sql);
        long txcXID = TxcContext.getTransactionId();
        // With no transaction in context (a negative id), nothing is sent and null is returned.
        if (txcXID <0) return null;
        request.setTransactionId(txcXID);
        request.setCommitMode((byte) CommitMode.COMMIT_RETRY_MODE.getValue());
        
        int retry = 0;
        while (retry < retryTimes) {
            try {
                ChannelInfo conn = rmClient.selectChannel();
                // The data source is bound to the chosen address on every attempt, before sending,
                // so the binding stands even if the send then fails.
                DataSourceRegistry.bindServer(ds,conn.address);
				// A response of another type fails the cast inside the try and counts as one
				// failed attempt.
				response = (BeginRtBranchResponse)rmClient.sendSyncRequest(conn.address, conn.channel, request, 30 * 1000L);
				return (BeginRtBranchResponse) response;
            } catch (Exception e) {
                logger.errorWithException(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
                retry++;
            }
        }
        // Reached only after retryTimes failed attempts, or when retryTimes <= 0, so response is
        // still null here.
        return response;
    }
    
    @Override
    public void queryReadLocks(String dbKey,long start,String key) {
    	throw new TxcException("RtResourceManager unsupport queryReadLocks");
    }
    
    
}
