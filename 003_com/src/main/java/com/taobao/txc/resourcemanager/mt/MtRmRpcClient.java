package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.common.error.ErrorCode;
import com.taobao.txc.resourcemanager.AbstractRpcClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 *
 * MT 资源管理器的 RPC 客户端
 */
public class MtRmRpcClient extends AbstractRpcClient {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static MtRmRpcClient instance;

    public MtRmRpcClient(ThreadPoolExecutor threadPoolExecutor) {
        super(threadPoolExecutor);
    }

    public static MtRmRpcClient getInstance(ThreadPoolExecutor threadPoolExecutor) {
        // Lazy creation without synchronization; the executor is only used for the first instance,
        // and later arguments are ignored.
        if(instance==null)
        	instance = new MtRmRpcClient(threadPoolExecutor);
        return instance;
    }

    @Override
    public void init() {
        logger.info("MtRmRpcClient init");
        super.init();
    }

    @Override
    public short getBranchType() {
        return (short)CommitMode.COMMIT_IN_PHASE2.getValue();
    }

    @Override
    protected void loadServers() {
        // Double-checked load runs once; an empty or missing config leaves an empty set, and that
        // set is never reloaded.
        if (serverAddresses == null) {
            synchronized (this) {
                if (serverAddresses == null) {
                    try {
                        // Config id is "com.taobao.txc.mtjournel." plus the app name, with a 5000
                        // ms fetch timeout.
                        String view = DiamondConfig.getInstance().getConfig("com.taobao.txc.mtjournel." + getAppName(), "TXC_MT_JOURNEL", 5000);
                        serverAddresses = new HashSet<String>();

                        if (view != null) {
                            BufferedReader reader = new BufferedReader(new StringReader(view));
                            String line = null;
                            // One server address per line; blank lines are added as they are.
                            while ((line = reader.readLine()) != null) {
                                logger.info(String.format("add a server of mt [%s]", line));
                                serverAddresses.add(line);
                            }
                            for (String server : serverAddresses) {
                                connect(server);
                            }
                        }
                    } catch (IOException e) {
                        ErrorCode e1 = ErrorCode.DiamondGetConfig;
                        logger.logError(e1.code, e1.message, e);
                    }
                }
            }
        }
    }
}
