/*
 * Gives callers explicit begin, commit and rollback on top of a TxcClient's transaction manager.
 * createInstance builds a new wrapper on each call, while the getInstance overloads all return one
 * wrapper held in a single static field. Each wrapper stores its client plus the group name that
 * begin passes on. begin also records the calling class and method, read from the thread's stack.
 */
package com.taobao.txc.client;

import com.taobao.txc.common.proxy.FeatureSwitch;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/**
 * support manual control, user can manage transaction by invoke begin(),commit(),rollback()
 */
public class TxcTransaction extends FeatureSwitch {

    private TxcClient client = null;
    private String serverGroup = null;
    /**
     * volatile so that a wrapper published inside the lock is seen fully by threads doing the
     * unlocked check.
     */
    private static volatile TxcTransaction instance = null;
    public static TxcTransaction createInstance(String appName, String serverGroup, int client_mode,
                                                String accessKey, String secretKey) {
        // appName is not checked here, and the dependencies passed on are null.
        if (StringUtils.isEmpty(serverGroup) || StringUtils.isEmpty(accessKey)
            || StringUtils.isEmpty(secretKey)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // The wrapper is new, but the client is the shared TxcClient instance, so only the first
        // client's settings take effect.
        TxcClient client = TxcClient.getOrCreateInstance(appName, serverGroup, client_mode, null,
            accessKey, secretKey, 0);
        TxcTransaction txcTransaction = new TxcTransaction();
        txcTransaction.client = client;
        txcTransaction.serverGroup = serverGroup;
        return txcTransaction;
    }

    public static TxcTransaction getInstance(String appName, String serverGroup, int client_mode,
                                             String accessKey, String secretKey) {
        if (StringUtils.isEmpty(serverGroup) || StringUtils.isEmpty(accessKey)
            || StringUtils.isEmpty(secretKey)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // Every getInstance overload shares this field, so the first successful call fixes the
        // client and group for all later callers, whatever they pass.
        if (instance == null) {
            synchronized (TxcTransaction.class) {
                if (instance == null) {
                    TxcClient client = TxcClient.getOrCreateInstance(appName, serverGroup, client_mode,
                        null, accessKey, secretKey, 0);
                    TxcTransaction txcTransaction = new TxcTransaction();
                    txcTransaction.client = client;
                    txcTransaction.serverGroup = serverGroup;
                    instance = txcTransaction;
                }
            }
        }
        return instance;
    }

    public static TxcTransaction getInstance(String appName, String serverGroup, String accessKey,
                                             String secretKey) {
        return getInstance(appName, serverGroup, 1, accessKey, secretKey);
    }

    public static TxcTransaction getInstance(String appName, String accessKey, String secretKey) {
        // appName doubles as the server group here, with mode 1.
        return getInstance(appName, appName, accessKey, secretKey);
    }

    public static TxcTransaction createInstance(String appName, String serverGroup) {
        if (StringUtils.isEmpty(appName) || StringUtils.isEmpty(serverGroup)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        // Unlike the other factories, this builds a separate TxcClient, and the stored group is
        // appName, not serverGroup.
        TxcClient client = TxcClient.newInstance(appName, serverGroup, 1, new HashSet<String>(), null, null, 0);
        TxcTransaction txcTransaction = new TxcTransaction();
        txcTransaction.client = client;
        txcTransaction.serverGroup = appName;
        return txcTransaction;
    }

    public static TxcTransaction getInstance(String appName, String serverGroup) {
        if (StringUtils.isEmpty(appName) || StringUtils.isEmpty(serverGroup)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }
        if (instance == null) {
            synchronized (TxcTransaction.class) {
                if (instance == null) {
                    TxcClient client = TxcClient.getInstance(appName, serverGroup, 1);
                    TxcTransaction txcTransaction = new TxcTransaction();
                    txcTransaction.client = client;
                    // The stored group is appName, as in createInstance(appName, serverGroup).
                    txcTransaction.serverGroup = appName;
                    instance = txcTransaction;
                }
            }
        }
        return instance;
    }

    public void begin(long timeoutMills) {
        String caller = callerName();
        // Needs a client whose mode has bit 4 clear; otherwise getTransactionManager returns null
        // and this line throws NullPointerException.
        client.getTransactionManager().begin(timeoutMills, serverGroup, caller);
    }

    public void commit() {
        client.getTransactionManager().commit();
    }

    public void rollback() {
        client.getTransactionManager().rollback();
    }

    private String callerName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length < 4) {
            throw new RuntimeException("caller stack is incomplete!");
        }
        // Index 0 is getStackTrace, 1 is callerName and 2 is begin, so 3 is the code that called
        // begin. For example, a call from a method place in class OrderService yields that class's
        // full name followed by ".place".
        StackTraceElement caller = stackTrace[3];
        String callerMethod = caller.getClassName() + "." + caller.getMethodName();
        return callerMethod;
    }
}
