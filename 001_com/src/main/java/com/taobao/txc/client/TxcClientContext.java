/*
 * Holds process-wide client state in static fields: two disable flags, the application context
 * that TxcClient installs on its client path, an application id and two listener lists. Events go
 * to system listeners first, then to user listeners, each list in the order its listeners were
 * added.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import java.util.ArrayList;

public class TxcClientContext {
    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * Null until setTxcApplicationContext is called; the getter throws rather than return null.
     */
    private static TxcApplicationContext APPLICATION_TXC_TRANSACTION_CONTEXT;
    /**
     * Both lists keep insertion order and hold no duplicates by equals, because the add methods
     * check contains first.
     */
    private static ArrayList<TxcClientEventListener> SYSTEM_LISTENERS = new ArrayList<>();
    private static ArrayList<TxcClientEventListener> USER_LISTENERS = new ArrayList<>();
    /**
     * Either flag alone disables the client, since isTxcDisabled ORs them, so clearing one leaves
     * the other in effect.
     */
    private static boolean TXC_DISABLED = false;
    private static boolean USER_DISABLE_TXC = false;
    private static String applicationId;

    public static void setTxcDisabled(boolean disabled) {
        TXC_DISABLED = disabled;
    }

    public static void setUserDisableTxc(boolean userDisableTxc) {
        USER_DISABLE_TXC = userDisableTxc;
    }

    public static boolean isTxcDisabled() {
        return TXC_DISABLED || USER_DISABLE_TXC;
    }

    public static TxcApplicationContext getTxcApplicationContext() {
        if (null == APPLICATION_TXC_TRANSACTION_CONTEXT) {
            throw new RuntimeException("TxcApplicationContext is NOT ready.");
        }
        return APPLICATION_TXC_TRANSACTION_CONTEXT;
    }

    public static void setTxcApplicationContext(TxcApplicationContext applicationTxcTransactionContext) {
        APPLICATION_TXC_TRANSACTION_CONTEXT = applicationTxcTransactionContext;
    }

    /**
     * True when at least one listener of either kind is registered; the lists are only logged at
     * debug level.
     */
    public static boolean anyTxcClientEventListener() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("SYSTEM_LISTENERS: " + SYSTEM_LISTENERS);
            LOGGER.debug("USER_LISTENERS: " + USER_LISTENERS);
        }

        return !SYSTEM_LISTENERS.isEmpty() || !USER_LISTENERS.isEmpty();
    }

    /**
     * Adding a listener that is already present does nothing.
     */
    public static void addSystemTxcClientEventListener(TxcClientEventListener listener) {
        if (SYSTEM_LISTENERS.contains(listener)) {
            return;
        }
        SYSTEM_LISTENERS.add(listener);
    }

    /**
     * Removing an absent listener does nothing; otherwise remove drops the equal element.
     */
    public static void removeSystemTxcClientEventListener(TxcClientEventListener listener) {
        if (!SYSTEM_LISTENERS.contains(listener)) {
            return;
        }
        SYSTEM_LISTENERS.remove(listener);
    }

    public static void addUserTxcClientEventListener(TxcClientEventListener listener) {
        if (USER_LISTENERS.contains(listener)) {
            return;
        }
        USER_LISTENERS.add(listener);
    }

    public static void removeUserTxcClientEventListener(TxcClientEventListener listener) {
        if (!USER_LISTENERS.contains(listener)) {
            return;
        }
        USER_LISTENERS.remove(listener);
    }

    /**
     * Runs each listener on the caller's thread; an exception from one stops delivery to those
     * after it and reaches the caller.
     */
    public static void publishEvent(TxcClientEvent event) {
        for (TxcClientEventListener listener : SYSTEM_LISTENERS) {
            listener.onEvent(event);
        }
        for (TxcClientEventListener listener : USER_LISTENERS) {
            listener.onEvent(event);
        }
    }

    /**
     * Null until setApplicationId is called.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String applicationId) {
        TxcClientContext.applicationId = applicationId;
    }
}
