package com.taobao.txc.common.context;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.util.serviceloader.LoadLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static access to the TXC context of the current thread. The store is chosen once: of the known
 * ITxcContextOperate implementations present, the one with the highest LoadLevel order whose
 * isSucessed() is true (EagleEye order 2 before the plain thread local, order 1). The system
 * property "txc.context.operate" may name one by its LoadLevel name.
 */
public class TxcContextOperateHelper {
    private static final LoggerWrap logger = LoggerInit.logger;

    public static final String CONTEXT_OPERATE_KEY = "txc.context.operate";

    private static final String[] CANDIDATES = {
            "com.taobao.txc.context.eagleeye.TxcContextOperateByEagleeye",
            "com.taobao.txc.common.context.TxcContextOperateByEagleeye",
            "com.taobao.txc.common.context.TxcContextOperateByThreadLocal"
    };

    /**
     * Volatile so that a thread seeing a non-null value also sees a fully constructed instance.
     */
    private static volatile ITxcContextOperate operate;

    private TxcContextOperateHelper() {
    }

    public static ITxcContextOperate getContextOperate() {
        if (operate == null) {
            synchronized (TxcContextOperateHelper.class) {
                if (operate == null) {
                    // Chosen once per class loader. A later change to the system property has no
                    // effect.
                    operate = load();
                    logger.info("txc context kept by " + operate.getClass().getName());
                }
            }
        }
        return operate;
    }

    private static int order(Class<?> cls) {
        LoadLevel level = cls.getAnnotation(LoadLevel.class);
        // A class without LoadLevel gets order 0 and sorts after the annotated ones.
        return level == null ? 0 : level.order();
    }

    private static String name(Class<?> cls) {
        LoadLevel level = cls.getAnnotation(LoadLevel.class);
        return level == null ? cls.getSimpleName() : level.name();
    }

    private static ITxcContextOperate load() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String className : CANDIDATES) {
            try {
                // Initializes the class, so a failure in its static setup, or a missing
                // dependency, is caught below and the candidate is skipped.
                Class<?> cls = Class.forName(className, true, TxcContextOperateHelper.class.getClassLoader());
                if (ITxcContextOperate.class.isAssignableFrom(cls)) {
                    classes.add(cls);
                }
            } catch (Throwable e) {
                // not present in this build
            }
        }
        // Highest order first; the sort is stable, so equal orders keep the candidate order.
        Collections.sort(classes, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> a, Class<?> b) {
                return order(b) - order(a);
            }
        });
        String wanted = System.getProperty(CONTEXT_OPERATE_KEY);
        ITxcContextOperate chosen = null;
        for (Class<?> cls : classes) {
            // When the property is set, only the class with that LoadLevel name is tried. If it
            // fails, the thread-local store is used, not the other candidates.
            if (wanted != null && !wanted.isEmpty() && !wanted.equals(name(cls))) {
                continue;
            }
            try {
                ITxcContextOperate candidate = (ITxcContextOperate) cls.newInstance();
                // A store whose isSucessed() is false is passed over in favour of the next one.
                if (candidate.isSucessed()) {
                    chosen = candidate;
                    break;
                }
            } catch (Throwable e) {
                logger.warn("txc context operate " + cls.getName() + " unusable: " + e);
            }
        }
        if (chosen == null) {
            // The thread-local store needs nothing outside the JDK, so it is always there.
            chosen = new TxcContextOperateByThreadLocal();
        }
        return chosen;
    }

    public static String getUserData(String key) {
        return getContextOperate().getUserData(key);
    }

    public static String putUserData(String key, String value) {
        return getContextOperate().putUserData(key, value);
    }

    public static String removeUserData(String key) {
        return getContextOperate().removeUserData(key);
    }

    public static Object getRpcContext() {
        return getContextOperate().getRpcContext();
    }
}
