/*
 * RM RPC client for these branches. It reports COMMIT_IN_PHASE2 as its resource-manager type and
 * loads its server addresses from configuration keyed by application name, one address per line.
 */
package com.taobao.txc.mt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.resourcemanager.RmRpcClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public class MtRpcClient extends RmRpcClient {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	private static MtRpcClient instance;
	
    /**
     * The first call creates the instance with its executor; later calls return it and ignore
     * their executor argument.
     */
    public static MtRpcClient getInstance(ThreadPoolExecutor executor) {
        if (instance == null) {
            instance = new MtRpcClient(executor);
        }

        return instance;
    }
    
    public MtRpcClient(ThreadPoolExecutor executor) {
    	super(executor);
    }
    
    @Override
    public void init() {
        logger.info("MtRmRpcClient init");
        super.init();
    }

	@Override
	public short getRmType() {
		return (short) CommitMode.COMMIT_IN_PHASE2.getValue();
	}

	@Override
	protected void fetchServerAddressList() {
        // The second null check inside the lock keeps two threads from both loading the list.
        if (serverAddressList == null) {
            synchronized (this) {
                if (serverAddressList == null) {
                    try {
                        String serversString = TxcConfigHolder.getInstance().getConfig("com.taobao.txc.mtjournel." + getAppName(), "TXC_MT_JOURNEL", 5000L);
                        // The set exists before any read, so missing configuration leaves an empty
                        // list that is not fetched again.
                        serverAddressList = new HashSet<String>();
                        if (serversString != null) {
                            BufferedReader reader = new BufferedReader(new StringReader(serversString));

                            String line;
                            // Each line becomes one address; duplicate lines collapse in the
                            // HashSet, and a blank line is added as an empty string.
                            while ((line = reader.readLine()) != null) {
                            	logger.info(String.format("add a server of mt [%s]", line));
                                serverAddressList.add(line);
                            }
                        }
                    } catch (IOException e) {
                        logger.error(TxcErrCode.DiamondGetConfig.errCode, TxcErrCode.DiamondGetConfig.errMessage,
                                e);
                    }
                }
            }
        }
	}
}
