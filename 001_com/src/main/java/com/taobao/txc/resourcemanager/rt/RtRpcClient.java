/*
 * Netty RPC client that registers this process with servers in commit-retry mode and hands their
 * requests to a listener. getInstance keeps one shared instance; init schedules a task that, after
 * 30 seconds and then every 60, reconnects to each server address recorded in the data sources'
 * retry journal map, then starts the base client. connect reuses an active channel, waits about
 * ten seconds for an inactive one before closing it, and otherwise opens a new channel under a
 * per-address lock and sends a RegisterRmMessage carrying the db keys; the channel is stored only
 * when the server answers with a register result. Replies go back through connect, so a dropped
 * channel is reopened when answering.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.IRmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.rpc.api.ClientMessageListener;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RpcClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@ChannelHandler.Sharable
public class RtRpcClient extends RpcClient implements IRmRpcClient {
	private static final LoggerWrap logger = LoggerInit.logger;

	private static RtRpcClient instance = null;

	private ClientMessageListener clientMessageListener;

	private RtRpcClient(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
		super(txcCommonThreadPoolExecutor);
	}

	public static RtRpcClient getInstance(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
		// Later calls return the existing instance and ignore the executor passed in.
		if (instance == null) {
			instance = new RtRpcClient(txcCommonThreadPoolExecutor);
		}
		return instance;
	}

	@Override
	public void init() {
		// Exceptions are caught per address, so one unreachable server does not stop reconnects to
		// the rest of the map.
		timerExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				Map<ITxcDataSource, Map<String /* serverAddress */, String>> map = TxcAtomDataSourceHelper
						.getRtServerJournelMap();
				for (java.util.Map.Entry<ITxcDataSource, Map<String, String>> e : map.entrySet()) {
					for (java.util.Map.Entry<String, String> innerE : e.getValue().entrySet()) {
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

	@Override
	public void setClientAppName(String clientAppName) {
		// Every name set here gets "_rt" appended: "app" becomes "app_rt" and null becomes
		// "null_rt" by string concatenation.
		super.setClientAppName(clientAppName + "_rt");
	}

	@Override
	protected String getTargetServerAddress(String serverAddress) {
		// Any base-class path that asks for a target address fails here; connect works on the
		// addresses it is given.
		throw new RuntimeException("unsupprted method!");
	}

	@Override
	public Channel connect(String serverAddress) {
		Channel channelToServer = channels.get(serverAddress);
		if (channelToServer != null) {
			if (channelToServer.isActive()) {
				return channelToServer;
			} else {
				// 1000 checks 10 ms apart give about ten seconds of waiting; an interrupt is
				// swallowed and the loop carries on.
				for (int i = 0; i < 1000; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					if (channelToServer.isActive()) {
						return channelToServer;
					}
				}

				// waiting for 10s, channel still not active, close it.
				try {
					logger.warn("channel " + channelToServer + " is not active after long wait, close it.");
					// putIfAbsent followed by get leaves every thread racing here holding the same
					// lock object for the address.
					Object connectLock = channelLocks.get(serverAddress);
					if (connectLock == null) {
						channelLocks.putIfAbsent(serverAddress, new Object());
						connectLock = channelLocks.get(serverAddress);
					}
					synchronized (connectLock) {
						Channel ch = channels.get(serverAddress);
						// The channel is closed only if the map still holds this same one; a
						// channel another thread has already put in is left alone. Either way the
						// code falls through to open a new connection.
						if (ch != null && ch.compareTo(channelToServer) == 0) {
							// Channel has not been updated, so close it.
							channels.remove(serverAddress);
							channelToServer.disconnect();
							channelToServer.close();
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Registration needs at least one db key; with none found no connection is attempted and a
		// TxcException is thrown.
		String dbKey = TxcAtomDataSourceHelper.getDbKeysFromSet();
		if (dbKey == null || dbKey.length() == 0) {
			throw new TxcException(ResultCode.SYSTEMERROR.getValue(),
					"can not register RM because no dbkey found.");
		}
		logger.info("connect to " + serverAddress);
		Object connectLock = channelLocks.get(serverAddress);
		if (connectLock == null) {
			channelLocks.putIfAbsent(serverAddress, new Object());
			connectLock = channelLocks.get(serverAddress);
		}
		// Connecting and registering happen under the per-address lock, so two threads do not
		// register the same address at the same time.
		synchronized (connectLock) {
			Channel tmpChannel = super._connect(serverAddress);
			try {
				logger.info("RM will register dbkey:" + dbKey);
				RegisterRmMessage message = new RegisterRmMessage(dbKey);
				message.setType((short) CommitMode.COMMIT_RETRY_MODE.getValue());
				Object response = super.invoke(null, tmpChannel, message, 30000L);
				if (response instanceof RegisterRmResultMessage) {
					// The channel is kept even when the server reports a failed registration; only
					// the log line differs.
					channelToServer = tmpChannel;
					channels.put(serverAddress, channelToServer);
					if (((RegisterRmResultMessage) response).isResult()) {
						logger.info("register RM sucesss. server version:"
								+ ((RegisterRmResultMessage) response).getVersion());
					} else {
						logger.info("register RM failed. server version:"
								+ ((RegisterRmResultMessage) response).getVersion());
					}
				} else {
					throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
				}
			} catch (Exception e) {
				// Any failure in this block, including the exception thrown just above, is logged
				// with its cause and replaced by a generic TxcException.
				logger.error(TxcErrCode.RegistRM.errCode, "register RM failed.", e);
				throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
			}
		}
		return channelToServer;
	}

	@Override
	public void setClientMessageListener(ClientMessageListener clientMessageListener) {
		this.clientMessageListener = clientMessageListener;
	}

	/**
	 * The server's requests (branch commit of retry branches) go to the listener, with the
	 * channel's server address to answer on.
	 */
	@Override
	public void dispatch(long msgId, ChannelHandlerContext ctx, Object msg) {
		// Without a listener, messages go to the base class dispatch.
		if (clientMessageListener == null) {
			super.dispatch(msgId, ctx, msg);
			return;
		}
		// The remote address is turned into a string so that sendResponse can later find or reopen
		// the channel by that key.
		clientMessageListener.onMessage(msgId, NetUtil.toStringAddress(ctx.channel().remoteAddress()), msg);
	}

	@Override
	public void sendResponse(long msgId, String serverAddress, Object msg) {
		logger.info("RmRpcClient sendResponse" + msg);
		// connect returns the cached channel when active, otherwise reconnects and re-registers
		// before the response is sent, and throws if that fails.
		super.sendResponse(msgId, connect(serverAddress), msg);
	}
}
