/*
 * STUB: stands in for com.taobao.eagleeye.EagleEye of Alibaba's EagleEye tracing client, which has
 * no public Maven artifact. Only the members the TXC code calls (TxcContextOperateByEagleeye in
 * 002 and 005) are here: a per-thread user-data map (the data EagleEye carries along an RPC call
 * chain) and the current RPC context object.
 */
package com.taobao.eagleeye;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread trace context: user data travels with the thread that runs the call.
 */
public final class EagleEye {

    private static final ThreadLocal<Map<String, String>> USER_DATA = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<String, String>();
        }
    };

    private static final ThreadLocal<Object> RPC_CONTEXT = new ThreadLocal<Object>();

    private EagleEye() {
    }

    public static String getUserData(String key) {
        if (key == null) {
            return null;
        }
        return USER_DATA.get().get(key);
    }

    /**
     * Stores the value and returns the previous one; a null value removes the key.
     */
    public static String putUserData(String key, String value) {
        if (key == null) {
            return null;
        }
        if (value == null) {
            return USER_DATA.get().remove(key);
        }
        return USER_DATA.get().put(key, value);
    }

    public static String removeUserData(String key) {
        if (key == null) {
            return null;
        }
        return USER_DATA.get().remove(key);
    }

    /**
     * The RPC context of the current thread; created on first use so that callers get a non-null
     * object carrying this thread's user data.
     */
    public static Object getRpcContext() {
        Object ctx = RPC_CONTEXT.get();
        if (ctx == null) {
            ctx = USER_DATA.get();
            RPC_CONTEXT.set(ctx);
        }
        return ctx;
    }
}
