/*
 * RPC client for the MT resource manager. It identifies itself with the two-phase commit mode
 * value, loads its server list from a configuration entry named after the application, and
 * connects to each listed server.
 */
package com.taobao.txc.resourcemanager.mt;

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

/**
 *
 * MT 资源管理器的 RPC 客户端
 */
public class MtRmRpcClient extends RmRpcClient {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static MtRmRpcClient instance;

    public MtRmRpcClient(ThreadPoolExecutor threadPoolExecutor) {
        super(threadPoolExecutor);
    }

    /**
     * Only the first call's executor is used; later calls return the existing client.
     */
    public static MtRmRpcClient getInstance(ThreadPoolExecutor threadPoolExecutor) {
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
    public short getRmType() {
        return (short)CommitMode.COMMIT_IN_PHASE2.getValue();
    }

    @Override
    protected void fetchServerAddressList() {
        // The list is loaded once. After the first attempt it is non-null even if the config was
        // missing or reading failed, so later calls do not retry.
        if (serverAddressList == null) {
            synchronized (this) {
                if (serverAddressList == null) {
                    try {
                        // Reads this application's entry in group TXC_MT_JOURNEL with a 5000 ms
                        // timeout. Each line is one server address, and the set drops duplicate
                        // lines before connecting.
                        String view = TxcConfigHolder.getInstance().getConfig("com.taobao.txc.mtjournel." + getAppName(), "TXC_MT_JOURNEL", 5000);
                        serverAddressList = new HashSet<String>();

                        if (view != null) {
                            BufferedReader reader = new BufferedReader(new StringReader(view));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                logger.info(String.format("add a server of mt [%s]", line));
                                serverAddressList.add(line);
                            }
                            for (String server : serverAddressList) {
                                connect(server);
                            }
                        }
                    } catch (IOException e) {
                        TxcErrCode e1 = TxcErrCode.DiamondGetConfig;
                        logger.error(e1.errCode, e1.errMessage, e);
                    }
                }
            }
        }
    }
}
