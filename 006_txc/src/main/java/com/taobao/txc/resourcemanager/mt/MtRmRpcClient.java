/*
 * RPC client for MT branches that reports the COMMIT_IN_PHASE2 branch type. A single instance is
 * created lazily. The server list is loaded once from configuration, one address per line, and
 * each address is then connected.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.BranchType;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.resourcemanager.MessageMergeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public class MtRmRpcClient extends MessageMergeManager {
	private static final LoggerWrap logger = LoggerInit.logger;

	private static MtRmRpcClient instance;

	public MtRmRpcClient(ThreadPoolExecutor executor) {
		super(executor);
	}

	/**
	 * The executor matters only on the first call, because later calls return the existing
	 * instance.
	 */
	public static MtRmRpcClient getInstance(ThreadPoolExecutor executor) {
		if (instance == null) {
			instance = new MtRmRpcClient(executor);
		}
		return instance;
	}

	@Override
	public void init() {
		logger.info("MtRmRpcClient init");
		super.init();
	}

	@Override
	public short getBranchType() {
		return (short) BranchType.COMMIT_IN_PHASE2.value();
	}

	@Override
	protected void loadServerAddresses() {
		// Double-checked under the instance lock, so addresses are loaded and connected once.
		if (serverAddresses != null) {
			return;
		}
		synchronized (this) {
			if (serverAddresses == null) {
				try {
					// The key ends with the server group, and the config group is TXC_MT_JOURNEL
					// with a 5000 timeout.
					String ips = ConfigManager.getInstance().getConfig("com.taobao.txc.mtjournel." + getServerGroup(),
							"TXC_MT_JOURNEL", 5000);
					serverAddresses = new HashSet<String>();

					if (ips != null) {
						// Each line is one address, and the set drops duplicate lines before
						// connecting. A null config leaves an empty set, so nothing is loaded
						// again.
						BufferedReader reader = new BufferedReader(new StringReader(ips));
						String line = null;
						while ((line = reader.readLine()) != null) {
							logger.info(String.format("add a server of mt [%s]", line));
							serverAddresses.add(line);
						}
						for (String ip : serverAddresses) {
							connect(ip);
						}
					}
				} catch (IOException e) {
					// If getConfig throws, serverAddresses stays null, so the next call tries
					// again.
					TxcErrCode err = TxcErrCode.DiamondGetConfig;
					logger.logErrorCoded(err.errCode, err.errMessage, e);
				}
			}
		}
	}

}
