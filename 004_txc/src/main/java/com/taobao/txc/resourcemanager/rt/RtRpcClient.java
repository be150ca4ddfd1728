/*
 * Opens channels to RT servers and registers this resource manager on each one with a dbkey and
 * the retry commit mode before the channel is handed out. connect() reuses an active cached
 * channel and waits for an inactive one to come back; failing that, it removes the channel, then
 * opens and registers a new one under a per-address lock. A timer started by init() calls
 * connect() for every address in the RT server journal map, so dropped channels get rebuilt.
 * sendResponse() also goes through connect(), so replies travel on a channel obtained that way.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.IRmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RpcClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@ChannelHandler.Sharable
public class RtRpcClient extends RpcClient implements IRmRpcClient {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    @Override
    public void init() {
    	// First runs 30 seconds after init, then every 60 seconds; a failure for one address is
    	// logged and the loop goes on to the next address.
    	timerExecutor.scheduleAtFixedRate(
    	        new Runnable() {
    		    	@Override
    		    	public void run() {
    		    		Map<ITxcDataSource, Map<String, String>> map = TxcAtomDataSourceHelper.getRtServerJournelMap();
    		    		
    		    		// Only the inner map's keys are used, as server addresses; its values and
    		    		// the outer data-source keys play no part here.
    		    		for (Map.Entry<ITxcDataSource, Map<String, String>> e: map.entrySet()) {
    		    			for (Map.Entry<String, String> innerE: e.getValue().entrySet()) {
    		            		try {
    		            			connect(innerE.getKey());
    		            		} catch (Exception ex) {
    		            			logger.warn("reconnect to " + innerE.getKey() + " failed: " + ex.getMessage());
    		            		}
    		    			}
    		    		}
    		    	}
    	        }, 30, 60, TimeUnit.SECONDS);
    	super.init(30, 60);
    }
    
	/*
	 * @see RpcClient.this.setClientAppName(String clientAppName)
	 */
    @Override
	public void setClientAppName(String clientAppName) {
		// Appends "_rt", so an app named "order" is known to servers as "order_rt".
		super.setClientAppName(clientAppName + "_rt");
	}

	/*
	 * @see RpcClient.this.getTargetServerAddress(String serverAddress)
	 */
	@Override
	protected String getTargetServerAddress(String serverAddress) {
		// Always throws, so callers must pass real server addresses to connect themselves.
		throw new RuntimeException("unsupprted method!");
	}

    @Override
    public Channel connect(String serverAddress) {
        // get already connected channel
        Channel channelToServer = channels.get(serverAddress);
        if (channelToServer != null) {
            // An inactive cached channel gets up to 1000 checks 10 ms apart, about 10 seconds in
            // all, before it is given up on; an interrupt does not end the wait.
            if (!channelToServer.isActive()) {
            	for (int i=0; i<1000; ++i) {
            		try {Thread.sleep(10); } catch (InterruptedException e) {}
            		if (channelToServer.isActive()) {
            			return channelToServer;
            		}
            	}
            	try {
	            	logger.warn("channel " + channelToServer + " is not active after long wait, close it.");
	            	// Lock objects are made once per address through putIfAbsent and then re-read,
	            	// so racing threads end up sharing one lock.
	            	Object connectLock = channelLocks.get(serverAddress);
	                if (connectLock == null) {
	                    channelLocks.putIfAbsent(serverAddress, new Object());
	                    connectLock = channelLocks.get(serverAddress);
	                }
		            synchronized (connectLock) {
		            	Channel ch;
		            	// Removes the channel only if the map still holds this exact one, since
		            	// another thread may already have put a fresh registered channel there
		            	// that must stay open.
		            	if ((ch = channels.get(serverAddress)) != null && ch.compareTo(channelToServer) == 0) {
		            		channels.remove(serverAddress);
		            		channelToServer.disconnect();
		            		channelToServer.close();
	            		}
		            }
            	}
            	catch (Exception e) {}
            } else {
            	return channelToServer;
            }
        }
        // Registration needs a dbkey; without one the call fails before any connection is opened.
        String dbKey = TxcAtomDataSourceHelper.getDbKeysFromSet();
        if (dbKey == null || dbKey.length() == 0) {
        	throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM because no dbkey found.");
        }
        logger.info("connect to " + serverAddress);

        Channel channel;
        Object connectLock = channelLocks.get(serverAddress);
        if (connectLock == null) {
            channelLocks.putIfAbsent(serverAddress, new Object());
            connectLock = channelLocks.get(serverAddress);
        }
        // The per-address lock keeps two threads from opening and registering channels to one
        // server at the same time.
        synchronized (connectLock) {
            Channel tmpChannel = super._connect(serverAddress);
            try {
                {
                    logger.info("RM will register dbkey:" + dbKey);
                    RegisterRmMessage message = new RegisterRmMessage(dbKey);
                    message.setType((short)(CommitMode.COMMIT_RETRY_MODE.getValue()));  //should register with flag meaning it's RT
                    // Waits up to 30 seconds for the server's reply to the registration.
                    Object response = super.invoke(null, tmpChannel, message, 30 * 1000);
                    // Any RegisterRmResultMessage, even one whose result is false, caches the
                    // channel; only a reply of another type fails the call.
                    if (response instanceof RegisterRmResultMessage) {
                        channelToServer = tmpChannel;
                        channels.put(serverAddress, channelToServer);
                        if (((RegisterRmResultMessage) response).isResult()) {
                            logger.info("register RM sucesss. server version:" + ((RegisterRmResultMessage) response).getVersion());
                        } else {
                            logger.info("register RM failed. server version:" + ((RegisterRmResultMessage) response).getVersion());
                        }
                    } else {
                        throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
                    }
                    channel = channelToServer;
                }
            } catch (Exception exx) {
                // Any failure, including a timeout, is logged with its cause and then rethrown as
                // a new SYSTEMERROR TxcException.
                logger.error(TxcErrCode.RegistRM.errCode, "register RM failed.", exx);
                throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
            }
        }

        return channel;
    }

    @Override
    public void sendResponse(long msgId, String serverAddress, Object msg) {
        logger.info("RmRpcClient sendResponse" + msg);
        // connect() can block through the inactive-channel wait and the registration before the
        // reply is sent.
        super.sendResponse(msgId, connect(serverAddress), msg);
    }
}
