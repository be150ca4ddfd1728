/*
 * Builds and wires the transaction client parts from a bit-coded mode. If bit 4 is clear, the
 * process becomes a client with an RPC context and a transaction manager; if it is set, the
 * process is marked a participant. Bit 1 adds the AT resource manager and bit 2 the MT one, and
 * both feed one branch request handler. The constructor applies system property overrides, then
 * initClients sets up configuration before any part that reads it. getOrCreateInstance keeps one
 * static instance, while newInstance builds a fresh one on each call.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.tm.TransactionManager;
import com.taobao.txc.client.tm.impl.TxcTransactionManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcRole;
import com.taobao.txc.common.TxcRuntime;
import com.taobao.txc.common.config.BaseConfigService;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.resourcemanager.AtResourceManager;
import com.taobao.txc.resourcemanager.BranchRequestHandler;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.resourcemanager.mt.MtRmRpcClient;
import com.taobao.txc.resourcemanager.support.DefaultResourceHandler;
import com.taobao.txc.rpc.client.TxcContext2;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sets up the transaction manager and resource manager clients according to the client mode.
 */
public class TxcClient {
    static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Once set, getOrCreateInstance and getInstance return it and ignore their arguments.
     */
    private static TxcClient instance = null;
    private String accessKey;
    private String secretKey;

    private TransactionManager transactionManager = null;
    private TxcContext2 rpcClient;

    public static TxcClient getInstance(String appName, String serverGroup, int client_mode) {
        // Passes no dependencies, no keys and consoleSwitch 0, so getAccessKey and getSecretKey
        // fall back to system properties.
        return TxcClient.getOrCreateInstance(appName, serverGroup, client_mode, new HashSet<String>(), null, null, 0);
    }

    public static TxcClient newInstance(String appName, String serverGroup, int client_mode, Set<String> dependencies,
                                        String accessKey, String secrectKey, int consoleSwitch) {
        // Not cached, so each call runs initClients again with its own executor.
        return new TxcClient(appName, serverGroup, client_mode, dependencies, accessKey, secrectKey, consoleSwitch);
    }

    public static TxcClient getOrCreateInstance(String txcAppName, String txcServerGroup, int client_mode, Set<String> dependencies,
                                                String accessKey, String secretKey, int consoleSwitch) {
        // Double-checked so that only the first thread to take the class lock constructs; once the
        // instance is built, the outer check skips locking.
        if (instance == null) {
            synchronized (TxcClient.class) {
                if (instance == null) {
                    instance = new TxcClient(txcAppName, txcServerGroup, client_mode, dependencies, accessKey, secretKey, consoleSwitch);
                }
            }
        }
        return instance;
    }

    private TxcClient(String txcAppName, String txcServerGroup, int client_mode, Set<String> dependencies,
                      String accessKey, String secretKey, int consoleSwitch) {
        // System properties win over arguments. A non-numeric txc.mode makes parseInt throw
        // NumberFormatException before anything is initialised.
        if(System.getProperty("txc.appname") != null) {
            txcAppName = System.getProperty("txc.appname");
        }
        if(System.getProperty("txc.servergroup") != null) {
            txcServerGroup = System.getProperty("txc.servergroup");
        }
        if(System.getProperty("txc.mode") != null) {
            client_mode = Integer.parseInt(System.getProperty("txc.mode"));
        }

        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // executor is already built here, because field initialisers run before the constructor
        // body even though the field is declared further down.
        initClients(txcAppName, txcServerGroup, client_mode, dependencies, consoleSwitch);
    }


    public void initClients(String txcAppName, String txcServerGroup, int client_mode, Set<String> dependencies, int consoleSwitch) {
        System.out.println("client mode:" + client_mode
                + " [0:None (only be client) 1:Default Mode 2:Manual Mode 3:Default Mode & Manual Mode "
                + "5:Default Mode & Service Mode 6:Manual Mode & Service Mode 7:Default Mode & Manual Mode &Service Mode]");
        System.out.println("txcAppName:" + txcAppName);
        System.out.println("txcServerGroup:" + txcServerGroup);
        // Runs only when no default config service exists: consoleSwitch 0 forces console
        // configuration, and any other value creates the default service. ConfigManager.init has
        // to come next, because later steps call ConfigManager.getInstance.
        if (null == BaseConfigService.defaultService) {
            if (0 == consoleSwitch) {
                ConfigManager.setForceConsole(true);
            } else {
                BaseConfigService.getInstance();
            }
        }
        ConfigManager.init(txcServerGroup);

        // Example: mode 3 is binary 011, so 3 & 4 is 0 (client role, transaction manager built), 3
        // & 1 is 1 (AT) and 3 & 2 is 2 (MT). Mode 5 is 101, giving a participant with only AT.
        if (0 == (client_mode & 4)) {
            TxcRuntime.role = TxcRole.CLIENT;

            rpcClient = TxcContext2.getInstance(executor);
            rpcClient.setServerGroup(txcServerGroup);
            rpcClient.setAppName(txcAppName);
            rpcClient.setConsoleSwitch(consoleSwitch);
            rpcClient.setDependencies(dependencies);
            rpcClient.setAccessKey(this.getAccessKey());
            rpcClient.setSecretKey(this.getSecretKey());
            // Every setting is applied before init, so the context starts with the final group,
            // app name, dependencies and keys.
            rpcClient.init();
            logger.info("RpcClient inited. client mode:" + client_mode
                    + " txcAppName:" + txcAppName
                    + " txcServerGroup:" + txcServerGroup);

            TxcTransactionManager tm = TxcTransactionManager.getInstance();
            tm.setRpcClient(rpcClient);
            tm.init();
            this.transactionManager = tm;
            logger.info("TxcTransactionManager inited");

            ConfigManager.getInstance().addListener("txc.dummy", txcAppName, new DummyConfigListener(this));
        } else {
            // With bit 4 set, transactionManager stays null and getTransactionManager returns
            // null.
            TxcRuntime.role = TxcRole.PARTICIPANT;
        }
        logger.info("txc role is:" + TxcRuntime.role);
        //client rm
        BranchRequestHandler handler = null;
        if (0 < (client_mode & 1)) {
            RmRpcClient rmRpcClient = RmRpcClient.getInstance(executor);
            rmRpcClient.setAppName(txcAppName);
            rmRpcClient.init();
            logger.info("RmRpcClient inited");

            AtResourceManager txcResourceManager = AtResourceManager.getInstance();
            txcResourceManager.setRpcClient(rmRpcClient);
            txcResourceManager.setResourceHandler(new DefaultResourceHandler());
            txcResourceManager.init();
            logger.info("TxcResourceManager inited");

            // When bit 2 is also set, the MT block below reuses this same handler object.
            handler = new BranchRequestHandler();
            handler.setAtRpcClient(rmRpcClient);
            handler.setAtResourceManager(txcResourceManager);
            handler.register();
            logger.info("AT TxcRMMessageListener inited");

        }
        //mt rm
        if (0 < (client_mode & 2)) {
            MtRmRpcClient mtRpcClient = MtRmRpcClient.getInstance(executor);
            mtRpcClient.setAppName(txcAppName);
            mtRpcClient.init();
            logger.info("MtRmRpcClient inited");

            MtResourceManager mtResourceManager = MtResourceManager.getTxcResourceManager();
            mtResourceManager.setRpcClient(mtRpcClient);
            mtResourceManager.init();
            logger.info("MtResourceManager inited");
            // If bit 1 is clear, a new handler is made and only the MT parts are set on it.
            // Otherwise both parts sit on one handler, and register is called on it again.
            if (handler == null) {
                handler = new BranchRequestHandler();
            }
            handler.setMtRpcClient(mtRpcClient);
            handler.setMtResourceManager(mtResourceManager);
            handler.register();
            logger.info("MT TxcRMMessageListener inited");

        }

    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Runs 32 core threads and up to 200 in all, ending idle extra threads after 500 seconds.
     * Extra threads start only once the 20000-slot queue is full, and when both are exhausted
     * CallerRunsPolicy runs the task on the submitting thread.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(32, 200, 500L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy());

    public String getAccessKey() {
        // Falls back to the txc.accesskey property when no non-empty key was given and caches the
        // result. The result is still null if the property is unset.
        if (accessKey == null || accessKey.isEmpty()) {
            accessKey = System.getProperty("txc.accesskey");
        }
        return accessKey;
    }

    public String getSecretKey() {
        // Same fallback as getAccessKey, using txc.secretkey.
        if (secretKey == null || secretKey.isEmpty()) {
            secretKey = System.getProperty("txc.secretkey");
        }
        return secretKey;
    }
}
