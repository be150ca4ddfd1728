/*
 * Builds one process-wide client for the transaction service and starts its parts according to the
 * bits of an integer mode. getInstance creates the single instance under double-checked locking.
 * The constructor lets the txc.appname, txc.servergroup and txc.mode system properties replace its
 * arguments, then calls doInit. In doInit, bit 4 decides the role: without it, an RpcClient and a
 * transaction manager are started. Bit 1 starts the AT resource manager, bit 2 starts the MT one,
 * and the two share one message listener. Every RPC client started here is given the same thread
 * pool.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.api.impl.TxcTransactionManagerImpl;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcConstants;
import com.taobao.txc.common.TxcRole;
import com.taobao.txc.common.config.DiamondUtil;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcRMMessageListener;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.resourcemanager.mt.MtRmRpcClient;
import com.taobao.txc.rpc.impl.RpcClient;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TxcClient {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static TxcClient txcClient = null;

    private String accessKey;
    private String secretKey;

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode) {
        // Passes an empty instance set, null keys (so readAccessKey and readSecretKey fall back to
        // system properties) and client type 0.
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<String>(), null, null, 0);
    }

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String ak, String sk, int clientType) {

        // Only the arguments of the first call are used; later calls return the existing client
        // whatever they pass.
        if (txcClient == null) {
            synchronized (TxcClient.class) {
                if (txcClient == null) {
                    txcClient = new TxcClient(txcAppName, txcServerGroup, mode, txcInsts, ak, sk, clientType);
                }
            }
        }

        return txcClient;
    }

    /**
     * Starts with 32 core threads and grows to at most 200; threads above the core count end after
     * 500 idle seconds. The queue holds up to 20000 tasks, and once it and the pool are full,
     * CallerRunsPolicy runs a task on the submitting thread. Field initializers run before the
     * constructor body, so the pool already exists when doInit uses it.
     */
    public final ThreadPoolExecutor txcCommonThreadPoolExecutor = new ThreadPoolExecutor(32, 200, 500L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy());

    private TxcTransactionManager txcTransactionManager = null;

    private RpcClient rpcClient;

    /**
     * A txc.mode property that is not an integer makes Integer.parseInt throw
     * NumberFormatException, and no client is created.
     */
    private TxcClient(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String accessKey, String secretKey, int clientType) {
        if (System.getProperty("txc.appname") != null) {
            txcAppName = System.getProperty("txc.appname");
        }
        if (System.getProperty("txc.servergroup") != null) {
            txcServerGroup = System.getProperty("txc.servergroup");
        }
        if (System.getProperty("txc.mode") != null) {
            mode = Integer.parseInt(System.getProperty("txc.mode"));
        }
        // The keys are stored before doInit because doInit reads them through readAccessKey and
        // readSecretKey.
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        doInit(txcAppName, txcServerGroup, mode, txcInsts, clientType);
    }

    public void doInit(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, int clientType) {

        System.out.println("client mode:" + mode
            + " [0:None (only be client) 1:Default Mode 2:Manual Mode 3:Default Mode & Manual Mode 5:Default Mode & Service Mode "
            + "6:Manual Mode & Service Mode 7:Default Mode & Manual Mode &Service Mode]");
        System.out.println("txcAppName:" + txcAppName);
        System.out.println("txcServerGroup:" + txcServerGroup);

        if (clientType == 0) {
            if (DiamondUtil.DEFAULT == null) {
                TxcConfigHolder.setConsoleConfig(true);
            }
        }

        //init the config source
        TxcConfigHolder.setGroup(txcServerGroup);

        // Created by the AT branch and reused by the MT branch, so for mode 3 one listener holds
        // both AT and MT parts.
        TxcRMMessageListener txcRmMessageListener = null;

        //没有service位时为client模式
        if ((4 & mode) == 0) {
            // Bit 4 clear means client role. For example, mode 3 gives 3 & 4 = 0, so this client
            // role is taken; mode 5 gives 4, so the role is participant.
            TxcConstants.role = TxcRole.CLIENT;

            rpcClient = RpcClient.getInstance(txcCommonThreadPoolExecutor);
            rpcClient.setGroup(txcServerGroup);
            rpcClient.setClientAppName(txcAppName);

            rpcClient.setClientType(clientType);
            rpcClient.setTxcInsts(txcInsts);

            rpcClient.setAccessKey(readAccessKey());
            rpcClient.setSecretKey(readSecretKey());

            // init runs only after the group, app name, type, instances and keys are all set on
            // the client.
            rpcClient.init();
            logger.info("RpcClient inited. client mode:" + mode + " txcAppName:" + txcAppName + " txcServerGroup:" + txcServerGroup);

            TxcTransactionManagerImpl txcTransactionManagerImpl = TxcTransactionManagerImpl.getInstance();
            // The manager sends through rpcClient, so the sender must be set before init.
            txcTransactionManagerImpl.setClientMessageSender(rpcClient);
            txcTransactionManagerImpl.init();
            txcTransactionManager = txcTransactionManagerImpl;
            logger.info("TxcTransactionManager inited");
            //注册测试
            TxcConfigHolder.getInstance().getRuleDynamic("txc.dummy", txcAppName, new IConfigCallback() {

                @Override
                public void callback(String content) {
                    logger.info(String.format("TxcClient dummy rule notified: %s", content));
                }

            });
        } else {
            // In this role no RpcClient or transaction manager is started, and
            // getTxcTransactionManager returns null.
            TxcConstants.role = TxcRole.PARTICIPANT;
        }

        logger.info("txc role is:" + TxcConstants.role);

        // AT模式
        if ((1 & mode) > 0) {
            // Bit 1 is set for modes 1, 3, 5 and 7.
            RmRpcClient rmRpcClient = RmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            rmRpcClient.setAppName(txcAppName);
            rmRpcClient.init();
            logger.info("RmRpcClient inited");

            TxcResourceManagerImpl txcResourceManager = TxcResourceManagerImpl.getTxcResourceManager();
            txcResourceManager.setClientMessageSender(rmRpcClient);
            txcResourceManager.setTxcSqlLogManager(new TxcLogManager());
            txcResourceManager.init();
            logger.info("TxcResourceManager inited");

            // The listener gets the AT RPC client and resource manager before its init.
            txcRmMessageListener = new TxcRMMessageListener();
            txcRmMessageListener.setRmRpcClient(rmRpcClient);
            txcRmMessageListener.setResourceManager(txcResourceManager);
            txcRmMessageListener.init();
            logger.info("AT TxcRMMessageListener inited");
        }

        //MT模式
        if ((2 & mode) > 0) {
            // Bit 2 is set for modes 2, 3, 6 and 7.
            MtRmRpcClient mtRmRpcClient = MtRmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            mtRmRpcClient.setAppName(txcAppName);
            mtRmRpcClient.init();
            logger.info("MtRmRpcClient inited");

            MtResourceManager mtResourceManager = MtResourceManager.getTxcResourceManager();
            mtResourceManager.setClientMessageSender(mtRmRpcClient);
            mtResourceManager.init();

            logger.info("MtResourceManager inited");

            // When the AT branch already built a listener, the MT parts are added to it and init
            // is called on it a second time.
            if (txcRmMessageListener == null) {
                txcRmMessageListener = new TxcRMMessageListener();
            }
            txcRmMessageListener.setMtRmRpcClient(mtRmRpcClient);
            txcRmMessageListener.setMtResourceManager(mtResourceManager);
            txcRmMessageListener.init();
            logger.info("MT TxcRMMessageListener inited");
        }
    }

    /**
     * Null when the role is participant.
     */
    public TxcTransactionManager getTxcTransactionManager() {
        return txcTransactionManager;
    }

    /**
     * A null or empty key is replaced by the txc.accesskey property and cached in the field; if
     * that property is also unset, null is returned.
     */
    public String readAccessKey() {
        if (accessKey == null || accessKey.isEmpty()) {
            accessKey = System.getProperty("txc.accesskey");
        }
        return accessKey;
    }

    /**
     * Same fallback as readAccessKey, using the txc.secretkey property.
     */
    public String readSecretKey() {
        if (secretKey == null || secretKey.isEmpty()) {
            secretKey = System.getProperty("txc.secretkey");
        }
        return secretKey;
    }

}
