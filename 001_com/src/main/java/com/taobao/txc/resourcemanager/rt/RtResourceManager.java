/*
 * Sends begin-retry-branch requests for SQL to a server over a lazily started RtRpcClient, making
 * up to a given number of attempts. The first begin call starts that client, wired through a
 * TxcRMMessageListener to the AT resource manager, and setClientMessageSender stores it in the
 * rpcClient field that the null checks read. Each attempt picks the next channel by round robin,
 * checks the data source's journal for that address, then invokes with a 30-second timeout. The
 * first reply is returned; failed attempts are logged and the next one starts.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginRetryBranchMessage;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcBaseResourceManagerImpl;
import com.taobao.txc.resourcemanager.TxcRMMessageListener;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.impl.RpcClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RtResourceManager extends TxcResourceManagerImpl {

	private static final LoggerWrap logger = LoggerInit.logger;
	private RtRpcClient rpcClient;

	public static RtResourceManager getRtResourceManager() {
		// Looks up the instance registered under the key "rt"; the cast throws if that entry is of
		// another type.
		RtResourceManager rm = (RtResourceManager) TxcBaseResourceManagerImpl.getInstance("rt");
		return rm;
	}

	@Override
	public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
		// The cast means only an RtRpcClient may be passed here; the field keeps the typed
		// reference that beginRtBranch uses for channel selection and invoke.
		rpcClient = (RtRpcClient) clientMessageSender;
		super.setClientMessageSender(clientMessageSender);
	}

	public BeginRetryBranchResultMessage beginRtBranch(ITxcDataSource dataSource, String sql) {
		// Default of ten attempts.
		return beginRtBranch(dataSource, sql, 10);
	}

	/**
	 * TxcClient starts no RT client, so the first retry branch starts one: an RtRpcClient registered
	 * under the AT client's app name, whose server requests (commits of retry branches) go to the AT
	 * resource manager, which runs the retry SQL.
	 */
	private synchronized void startRtRpcClient() {
		// Checked again under the lock because beginRtBranch tests rpcClient without it, so two
		// threads may both arrive here; the second one returns without building another client.
		if (rpcClient != null) {
			return;
		}
		// Pool of 32 core and up to 200 threads, idle threads kept 500 seconds, a queue of 20000
		// tasks; when the queue is full the submitting thread runs the task itself.
		RtRpcClient client = RtRpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
		RmRpcClient rmRpcClient = RmRpcClient.getInstance();
		// With no RmRpcClient the name passed is null, and RtRpcClient appends "_rt" to whatever
		// it receives.
		client.setClientAppName(rmRpcClient == null ? null : rmRpcClient.getAppName());
		TxcRMMessageListener listener = new TxcRMMessageListener();
		listener.setRmRpcClient(client);
		listener.setResourceManager(TxcResourceManagerImpl.getTxcResourceManager());
		listener.init();
		client.init();
		// rpcClient is assigned only after the listener and the client have both run init.
		setClientMessageSender(client);
		logger.info("RtRpcClient inited");
	}

	public BeginRetryBranchResultMessage beginRtBranch(ITxcDataSource dataSource, String sql, int retryTimes) {
		if (rpcClient == null) {
			startRtRpcClient();
		}
		BeginRetryBranchMessage message = new BeginRetryBranchMessage();
		BeginRetryBranchResultMessage resultMessage = null;
		message.setDbName(dataSource.getDbName());
		message.setSql(sql);
		// A negative effective time returns null before any request is sent, though the client has
		// already been started above.
		long effectiveTime = TxcContext.getEffectiveTime();
		if (effectiveTime < 0) {
			return null;
		}
		message.setEffectiveTime(effectiveTime);
		message.setCommitMode((byte) CommitMode.COMMIT_RETRY_MODE.getValue());
		// With every attempt throwing, retryTimes 10 logs ten errors and returns null; retryTimes
		// 0 skips the loop and returns null.
		for (int i = 0; i < retryTimes; i++) {
			try {
				RpcClient.ChannelPackage channelPackage = this.rpcClient.roundRobinBalanceNextChannel();
				// Runs before invoke, so a failure here also counts as a failed attempt and the
				// next attempt takes the next channel.
				TxcAtomDataSourceHelper.checkRtJournel(dataSource, channelPackage.address);
				resultMessage = (BeginRetryBranchResultMessage) this.rpcClient.invoke(channelPackage.address,
						channelPackage.channel, message, 30000L);
				return resultMessage;
			} catch (Exception e) {
				logger.error(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
			}

		}
		return resultMessage;
	}

	@Override
	public void queryReadLocks(String key, long tranId, String writeKeys) throws TxcException {
		// Read-lock queries are rejected outright on this resource manager.
		throw new TxcException("RtResourceManager unsupport queryReadLocks");
	}
}
