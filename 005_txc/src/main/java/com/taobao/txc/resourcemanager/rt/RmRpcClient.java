/*
 * Keeps one registered Netty channel per TC address and sends rt-mode requests over it. getChannel
 * is the hub: it returns a cached active channel, waits for an inactive one, drops it if it stays
 * down, then connects and registers the RM with the current db key. scheduleRefresh makes a
 * ChannelRefresher call getChannel for every server in DataSourceRegistry's server map.
 * sendResponse also goes through getChannel. Per-address lock objects in lockMap keep closing and
 * connecting for one address from interleaving.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.ResourceManagerClient;
import com.taobao.txc.resourcemanager.datasource.DataSourceRegistry;
import com.taobao.txc.rpc.netty.AbstractRpcClient;
import com.taobao.txc.rpc.netty.RegisterRmRequest;
import com.taobao.txc.rpc.netty.RegisterRmResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;

import java.util.concurrent.TimeUnit;

/**
 * 
 * RmRpcClient 用于向TC发送关于rt模式的请求
 *
 */
@Sharable
public class RmRpcClient extends AbstractRpcClient implements ResourceManagerClient {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    @Override
    public void scheduleRefresh() {
        // The first refresh runs 30 seconds after scheduling and then once every 60 seconds.
        timerExecutor.scheduleAtFixedRate(new ChannelRefresher(this), 30, 60, TimeUnit.SECONDS);
        super.startTimers(30, 60);
    }

    @Override
    public void registerRtKey(String dbKey) {
        // The key is registered with a suffix, so "order_db" becomes "order_db_rt".
        super.registerRtKey(dbKey + "_rt");
    }
    
    @Override
    protected String notSupported(String request) {
        throw new RuntimeException("unsupprted method!");
    }
    
    @Override
    public Channel getChannel(String tcAddress) {
        Channel channel = channelMap.get(tcAddress);
        if (channel != null) {
            if (channel.isActive()) {
                return channel;
            } else {
                // 最多等待约 10 秒，等连接变为可用
                for(int i = 0; i < 1000;i++){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    // Rechecked after each 10 ms sleep, so a recovered channel is returned as soon
                    // as it becomes active.
                    if (channel.isActive()) {
                        return channel;
                    }
                }
                try {
                    logger.warn("channel " + channel + " is not active after long wait, close it.");
                    // Using putIfAbsent followed by get means racing threads end up holding the
                    // same lock object for this address.
                    Object tcLock = lockMap.get(tcAddress);
                    if (tcLock == null) {
                        lockMap.putIfAbsent(tcAddress, new Object());
                        tcLock = lockMap.get(tcAddress);
                    }
                    synchronized (tcLock) {
                        Channel current = channelMap.get(tcAddress);
                        // Only the stale channel seen above is removed; if another thread already
                        // stored a new channel, compareTo is non-zero and that channel is kept.
                        if (current!=null && current.compareTo(channel) == 0) {
                            channelMap.remove(tcAddress);
                            channel.disconnect();
                            channel.close();
                        }
                    }
                } catch (Exception e1) {
                }
            }
        }

        // Reached when there is no cached channel or the stale one was dropped; a null or empty db
        // key fails here before any connection is made.
        String db_key = DataSourceRegistry.getDbKey();
        if(db_key == null || db_key.length() == 0) {
        	throw new TxcException(ResultCode.SYSTEMERROR.getCode(),
			  "can not register RM because no dbkey found.");
        }
        logger.info("connect to " + tcAddress);
        Object tcLock = lockMap.get(tcAddress);
        if (tcLock == null) {
            lockMap.putIfAbsent(tcAddress, new Object());
            tcLock = lockMap.get(tcAddress);
        }
        synchronized (tcLock) {
            channel = super.connect(tcAddress);
            try {
                logger.info("RM will register dbkey:" + db_key);
                RegisterRmRequest request = new RegisterRmRequest(db_key);
                request.setCommitMode((short) CommitMode.COMMIT_RETRY_MODE.getValue());
                // The register call waits up to 30 * 1000 = 30 000 ms.
                Object result = super.sendSyncRequest(null, channel, request, 30 * 1000L);
                if (!(result instanceof RegisterRmResponse)) {
                    throw new TxcException(ResultCode.SYSTEMERROR.getCode(),
                            "can not register RM.");
                } else {
                    // The channel is cached for any RegisterRmResponse, whether isSuccess is true
                    // or false; only the log line differs.
                    channelMap.put(tcAddress, channel);
                    if (((RegisterRmResponse) result).isSuccess()) {
                        logger.info("register RM sucesss. server version:" + ((RegisterRmResponse) result).getVersion());
                    } else {
                        logger.info("register RM failed. server version:" + ((RegisterRmResponse) result).getVersion());
                    }
                }
            } catch (Exception e) {
                // Failures in the register step, including a wrong response type, are logged and
                // rethrown as a SYSTEMERROR TxcException.
                logger.errorWithException(TxcErrCode.RegistRM.errCode, "register RM failed.", e);
                throw new TxcException(ResultCode.SYSTEMERROR.getCode(),
                        "can not register RM.");
            }
        }
        return channel;
    }
    
    @Override
    public void sendResponse(long msgId, String remoteAddr, Object result) {
        logger.info("RmRpcClient sendResponse" +result);
        // getChannel may block, reconnect and re-register before the response is written.
        super.writeResponse(msgId, getChannel(remoteAddr), result);
    }
    
}
