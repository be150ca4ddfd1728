/*
 * Builds and wires the transaction client runtime for one application, normally as one shared
 * instance. Construction lets system properties override the name, group and mode arguments, then
 * doInit reads the mode as a bit set. Without the service bit it starts the RPC client,
 * transaction manager and application context; with the AT or MT bits it starts the matching
 * resource manager, its RPC client and a message listener that both branches share. Each RPC
 * client gets the same common thread pool, and the access and secret keys fall back to system
 * properties when not given.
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

    /**
     * Mode values are these flags combined with bitwise OR; for example 3 is AT plus MT, and 5 is
     * AT plus service mode.
     */
    public static final int AT_MODE = 1;
    public static final int MT_MODE = 2;
    public static final int SERVICE_MODE = 4;
    /**
     * Set once by getInstance and never reset in this class, so the first caller's configuration
     * lasts for the life of the class.
     */
    private static volatile TxcClient txcClient = null;

    /**
     * Replaced with the matching system property by readAccessKey or readSecretKey when null or
     * empty.
     */
    private String accessKey;
    private String secretKey;

    /**
     * Stays null when the service bit is set, because doInit only builds it on the client path;
     * rpcClient is likewise left null then.
     */
    private TxcTransactionManager txcTransactionManager = null;
    private RpcClient rpcClient;

    /**
     * The shorter overloads pass an empty instance set and default the keys to null and the client
     * type to 0 where not given.
     */
    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<String>(), null, null, 0);
    }

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, int clientType) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<String>(), null, null, clientType);
    }

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, String ak, String sk) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<String>(), ak, sk, 0);
    }

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, String ak, String sk,
                                        int clientType) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<String>(), ak, sk, clientType);
    }

    /**
     * Always constructs a new client without reading or setting the shared instance, so each call
     * runs the full initialization again.
     */
    public static TxcClient createInstance(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts,
                                           String ak, String sk, int clientType) {
        return new TxcClient(txcAppName, txcServerGroup, mode, txcInsts, ak, sk, clientType);
    }

    /**
     * 一个应用只能有一个TxcClient实例
     *
     * @param txcAppName     应用名字
     * @param txcServerGroup 事务服务的组名
     * @param mode           所扮演的角色属于AT模式（自动类型）还是MT（手动类型）模式，或者是二者兼任
     * @param txcInsts       txc分布的机房实例
     * @param ak             accessKey
     * @param sk             secretKey
     * @param clientType     客户端类型
     * @return 共享的TxcClient实例
     */
    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts,
                                        String ak, String sk, int clientType) {
        // Double-checked locking: the first caller's arguments win, and later calls with different
        // arguments get that same instance. The field is volatile, so the check outside the
        // lock sees a fully constructed client.
        if (txcClient == null) {
            synchronized (TxcClient.class) {
                if (txcClient == null) {
                    // If the constructor throws, the field stays null and a later call retries the
                    // whole initialization.
                    txcClient = new TxcClient(txcAppName, txcServerGroup, mode, txcInsts, ak, sk, clientType);
                }
            }
        }
        return txcClient;
    }

    /**
     * TxcClient 通用的threadPoolExecutor 供内部使用
     */
    public final ThreadPoolExecutor txcCommonThreadPoolExecutor = new ThreadPoolExecutor(32, 200, 500,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Runs after the field initializers, so the common thread pool already exists when doInit
     * passes it on; it has 32 core threads and starts more, up to 200, only once its 20000-slot
     * queue is full, and beyond that CallerRunsPolicy runs the task on the submitting thread. The
     * keys are stored before doInit because it calls readAccessKey and readSecretKey.
     */
    private TxcClient(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String accessKey,
                      String secretKey, int clientType) {

        // 统一-D 参数来替换client初始化参数
        if (System.getProperty("txc.appname") != null) {
            // A set property wins over the argument even when it is an empty string, since only
            // null is treated as unset.
            txcAppName = System.getProperty("txc.appname");
        }
        if (System.getProperty("txc.servergroup") != null) {
            txcServerGroup = System.getProperty("txc.servergroup");
        }
        if (System.getProperty("txc.mode") != null) {
            // A non-integer txc.mode makes parseInt throw NumberFormatException, so construction
            // fails and no instance is stored.
            mode = Integer.parseInt(System.getProperty("txc.mode"));
        }

        this.accessKey = accessKey;
        this.secretKey = secretKey;

        doInit(txcAppName, txcServerGroup, mode, txcInsts, clientType);
    }

    /**
     * Public, so it can be called again on an existing instance. Order matters: the config group
     * is set before any RPC client starts, and each manager gets its message sender before its
     * init.
     */
    public void doInit(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, int clientType) {
        // The printed list matches the bit flags, AT 1, MT 2 and service 4, so each combined mode
        // is their sum.
        System.out.println("client mode:" + mode + " [0:None (only be client) 1:Default Mode 2:Manual Mode " +
                "3:Default Mode & Manual Mode 5:Default Mode & Service Mode 6:Manual Mode & Service Mode 7:Default " +
                "Mode & Manual Mode &Service Mode]");
        System.out.println("txcAppName:" + txcAppName);
        System.out.println("txcServerGroup:" + txcServerGroup);

        // The config source is chosen only while DiamondUtil.DEFAULT is still null: client type 0
        // switches to console config, and any other type calls DiamondUtil.current().
        if (com.taobao.txc.common.config.DiamondUtil.DEFAULT == null) {
            if (clientType == 0) {
                TxcConfigHolder.setConsoleConfig(true);
            } else {
                DiamondUtil.current();
            }
        }

        TxcConfigHolder.setGroup(txcServerGroup);
        // Worked example: mode 5 gives 5 & 4 = 4, so the role becomes PARTICIPANT; mode 3 gives 3
        // & 4 = 0, so the client side is started.
        if ((SERVICE_MODE & mode) == 0) { // 不是Service模式
            TxcConstants.role = TxcRole.CLIENT;
            rpcClient = RpcClient.getInstance(txcCommonThreadPoolExecutor);
            rpcClient.setGroup(txcServerGroup);
            rpcClient.setClientAppName(txcAppName);
            rpcClient.setClientType(clientType);
            rpcClient.setTxcInsts(txcInsts);
            // The key getters fall back to system properties here, so keys given with -D apply
            // even when the factory passed null.
            rpcClient.setAccessKey(readAccessKey());
            rpcClient.setSecretKey(readSecretKey());
            rpcClient.init();

            logger.info("RpcClient inited. client mode:" + mode + " txcAppName:" + txcAppName + " txcServerGroup:" + txcServerGroup);

            // The application context is built over this manager and published through
            // TxcClientContext, whose getter throws until this point.
            TxcTransactionManagerImpl txcTransactionManagerImpl = TxcTransactionManagerImpl.getInstance();
            txcTransactionManagerImpl.setClientMessageSender(rpcClient);
            txcTransactionManagerImpl.init();
            txcTransactionManager = txcTransactionManagerImpl;

            TxcApplicationContextImpl txcApplicationContext = new TxcApplicationContextImpl(txcTransactionManagerImpl);
            txcApplicationContext.init();
            TxcClientContext.setTxcApplicationContext(txcApplicationContext);

            logger.info("TxcTransactionManager inited");

            // Registers a callback for the txc.dummy rule under this app name; the callback only
            // logs the content it receives.
            TxcConfigHolder.getInstance().getRuleDynamic("txc.dummy", txcAppName, new IConfigCallback() {
                @Override
                public void callback(String content) {
                    logger.info(String.format("TxcClient dummy rule notified: %s", content));
                }
            });

        } else {
            // Service mode skips the client side, leaving rpcClient and txcTransactionManager null
            // and the TxcClientContext application context unset.
            TxcConstants.role = TxcRole.PARTICIPANT;
        }

        logger.info("txc role is:" + TxcConstants.role);

        // A single listener is shared by the AT and MT branches, so one object ends up holding
        // both resource managers.
        TxcRMMessageListener txcRmMessageListener = null;
        // True whenever bit 1 is set, for example modes 1, 3, 5 and 7.
        if ((AT_MODE & mode) > 0) {
            RmRpcClient rmRpcClient = RmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            rmRpcClient.setAppName(txcAppName);
            rmRpcClient.init();
            logger.info("RmRpcClient inited");

            TxcResourceManagerImpl txcResourceManager = TxcResourceManagerImpl.getTxcResourceManager();
            txcResourceManager.setClientMessageSender(rmRpcClient);
            // The AT manager needs its SQL log manager set before init.
            txcResourceManager.setTxcSqlLogManager(new TxcLogManager());
            txcResourceManager.init();
            logger.info("TxcResourceManager inited");

            txcRmMessageListener = new TxcRMMessageListener();
            txcRmMessageListener.setRmRpcClient(rmRpcClient);
            txcRmMessageListener.setResourceManager(txcResourceManager);
            txcRmMessageListener.init();
            logger.info("AT TxcRMMessageListener inited");
        }

        // True whenever bit 2 is set, for example modes 2, 3, 6 and 7.
        if ((MT_MODE & mode) > 0) {
            MtRmRpcClient mtRmRpcClient = MtRmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            mtRmRpcClient.setAppName(txcAppName);
            mtRmRpcClient.init();
            logger.info("MtRmRpcClient inited");

            MtResourceManager mtResourceManager = MtResourceManager.getTxcResourceManager();
            mtResourceManager.setClientMessageSender(mtRmRpcClient);
            mtResourceManager.init();
            logger.info("MtResourceManager inited");

            // When the AT branch already made the listener it is reused, so in mode 3 it gets the
            // MT client and manager too and its init runs a second time.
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
     * Null when the instance was built with the service bit set.
     */
    public TxcTransactionManager getTxcTransactionManager() {
        return txcTransactionManager;
    }

    /**
     * Null and empty are treated alike; the property value is cached in the field, and null is
     * returned when neither is set.
     */
    public String readAccessKey() {
        if (null == accessKey || accessKey.isEmpty()) {
            accessKey = System.getProperty("txc.accesskey");
        }
        return accessKey;
    }

    /**
     * Same fallback as readAccessKey, using the txc.secretkey property.
     */
    public String readSecretKey() {
        if (null == secretKey || secretKey.isEmpty()) {
            secretKey = System.getProperty("txc.secretkey");
        }
        return secretKey;
    }

    public RpcClient getRpcClient() {
        return rpcClient;
    }
}
