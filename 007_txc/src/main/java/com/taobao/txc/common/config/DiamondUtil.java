/*
 * Wraps a Diamond client environment to read, publish, remove and listen for configuration
 * entries, and picks the process-wide configuration source returned by current(). The static
 * initializer runs first: it records an optional tenant from a system property, copies JVM options
 * read from a config entry into the system properties, and then tries to build the default source.
 * When a tenant is set, every read and listener change switches the client to the default tenant
 * and switches back in a finally block. Reads through getConfig0 count calls and periodically do a
 * direct server read; a connection failure there walks the comma-separated server list and
 * replaces env with one bound to a working server.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.ClientWorker;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.domain.ConfigInfo;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.string.TxcString;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Diamond tool class of accessory configuration information
 *
 */
public abstract class DiamondUtil implements ConfigUtil {

    /**
     * Client environment used by every instance operation; a null value makes isValid() false, and
     * updateDiamondAndGetConfig replaces it when it switches to another server.
     */
    protected DiamondEnv env;
    /**
     * Number of getConfig0 reads between direct server checks.
     */
    protected static int MAX_CHECK_DIAMOND_COUNT = 1000;
    private static final LoggerWrap logger = LoggerInit.logger;
    private static final String DIAMOND_TXC_JVM_OPTS = "com.taobao.txc.jvm.opts";
    /**
     * CENTER is built lazily by current() only when DEFAULT could not be created; _current holds
     * whichever of the two is in use.
     */
    public static ConfigUtil CENTER = null;
    public static ConfigUtil DEFAULT = null;
    protected static ConfigUtil _current = null;

    public static final String SYS_PROP_TENANT_ID = "tenant.id";
    public static final String DEFAULT_TENANT_ID = "";
    /**
     * Set only from a non-empty tenant.id property; while null, reads and listener calls go
     * straight to the client with no tenant switching.
     */
    public static String CURRENT_DIAMOND_TENANT_ID = null;
    /**
     * Both handles stay null when the reflective lookup fails, and setUserTenantAndCheck then only
     * logs.
     */
    private static Method SET_USER_TENANT_METHOD = null;
    private static Method GET_USER_TENANT_METHOD = null;

    static {
        logger.info("Init Diamond Env on 2.9.0");
        // check env
        String tenantId = System.getProperty(SYS_PROP_TENANT_ID);
        // An empty property is treated like an absent one, so the default tenant is used.
        if (tenantId != null && !tenantId.isEmpty()) {
            CURRENT_DIAMOND_TENANT_ID = tenantId;
            logger.info("Working in Diamond Env of tenant [" + CURRENT_DIAMOND_TENANT_ID + "]");
            try {
                // The class and both methods are looked up reflectively, and any failure is only
                // logged, leaving both handles null.
                Class tenantUtilClz = Class.forName("com.taobao.diamond.client.impl.TenantUtil");
                SET_USER_TENANT_METHOD = tenantUtilClz.getMethod("setUserTenant", String.class);
                GET_USER_TENANT_METHOD = tenantUtilClz.getMethod("getUserTenant");
            } catch (Throwable ex) {
                logger.warn("Diamond Tenant Check Failed ", ex);
            }
        } else {
            logger.info("Working in Diamond Env of default tenant");
        }

        // add jvm opts
        try {
            // Read through the default tenant with a 5000 ms wait; any failure, including a
            // timeout, is logged and the initializer goes on.
            String jvmOpts = DiamondUtil.getConfigByDiamond(DIAMOND_TXC_JVM_OPTS, "TXC_GROUP", 5000);
            if (!StringUtils.isEmpty(jvmOpts)) {
                logger.info("get txc jvm opts: " + jvmOpts);
                Properties properties = System.getProperties();
                Map<String, String> opts = TxcString.parseTxcJvmOpts(jvmOpts);
                // Parsed options are put into the system properties, overwriting any property with
                // the same key.
                for (String key : opts.keySet()) {
                    properties.put(key, opts.get(key));
                }
                System.setProperties(properties);
            }
        } catch (Throwable e) {
            logger.info("Ignore Default Env init failed since " + e.getMessage() + " cause " + e.getCause());
        }

        // check txc pub
        try {
            // Runs after the tenant and JVM option steps, so the system properties already hold
            // the copied options; on failure DEFAULT and _current stay null and current() tries
            // the center source later.
            DEFAULT = new DiamondDefaultUtil();
            _current = DEFAULT;
        } catch (Throwable e) {
            logger.warn("Init failed on default diamond since " + e.getMessage() + " cause " + e.getCause());
        }
    }

    /**
     * Sets the tenant through reflection, reads it back and compares the two. A mismatch or an
     * exception is logged and not thrown, so callers go on even if the switch did not take effect;
     * a null tenant or missing method returns after a warning.
     */
    private static void setUserTenantAndCheck(String tenant) {
        if (SET_USER_TENANT_METHOD == null || tenant == null) {
            logger.warn("Not able to set tenant [" + tenant + "] with " + SET_USER_TENANT_METHOD);
            return;
        }

        try {
            SET_USER_TENANT_METHOD.invoke(null, tenant);
            // check
            Object done = GET_USER_TENANT_METHOD.invoke(null);
            if (!tenant.equals(done)) {
                throw new RuntimeException("tenant setting exception");
            }
            logger.info("user tenant is changed to [" + tenant + "]");
        } catch (Throwable ex) {
            logger.warn("Failed to setUserTenantAndCheck to [" + tenant + "]", ex);
        }
    }

    /**
     * Unique ids of entries that already have a dynamic listener, used by
     * registerDynamicConfigListener to avoid registering one entry twice.
     */
    public static Set<String> listenKeys;

    private static Map<String, String> diamondDynamicConfigs = new HashMap<String, String>();

    /**
     * Double-checked under the class lock. The center source is built only when neither _current
     * nor DEFAULT is set. An access error switches TxcConfigHolder to console config and leaves
     * _current null; any other TxcException is rethrown.
     */
    public static ConfigUtil current() {
        if (_current == null) {
            synchronized (DiamondUtil.class) {
                if (_current == null && DEFAULT == null) {
                    try {
                        // check cc
                        CENTER = new DiamondCenterUtil();
                        _current = CENTER;
                    } catch (TxcException e) {
                        if (e.getErrcode() == TxcErrCode.DiamondCenterAccessError) {
                            TxcConfigHolder.setConsoleConfig(true);
                            logger.warn(String.format("diamond center failed, switch to console config"));
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }
        // Can be null after the switch to console config, so callers must be ready for that.
        return _current;
    }

    /**
     * check gts env
     */
    protected void checkEnv() {
        // Reads the global rule with a 5000 ms wait. A null rule or any failure is logged and
        // rethrown as DiamondCenterAccessError, the code current() treats as a reason to fall back
        // to console config.
        try {
            String dataId = "com.taobao.txc.rules.global";
            String group = "TXC_GROUP";
            String rule = getConfig(dataId, group, 5000);
            if (rule == null) {
                throw new TxcException(TxcErrCode.DiamondCenterAccessError);
            }
            logger.info("Env " + env + " with global rule [" + rule + "]");
        } catch (Throwable e) {
            logger.error("", "It's NOT a GTS env " + env + " since " + e.getMessage(), e);
            throw new TxcException(TxcErrCode.DiamondCenterAccessError);
        }
    }

    @Override
    public boolean publishSingle(String dataId, String group, String content) {
        return env.publishSingle(dataId, group, content);
    }

    /**
     * add listener
     *
     * @param dataId
     * @param group
     * @param listener
     */
    @Override
    public void addListener(final String dataId, final String group, final ITxcManagerListener listener) {
        // With a tenant set, the listener is registered under the default tenant; the finally
        // block restores the tenant even if registration throws.
        if (CURRENT_DIAMOND_TENANT_ID == null) {
            addListener0(dataId, group, listener);
        } else {
            try {
                // add listener for default tenant
                setUserTenantAndCheck(DEFAULT_TENANT_ID);
                addListener0(dataId, group, listener);
            } finally {
                // back to current tenant
                setUserTenantAndCheck(CURRENT_DIAMOND_TENANT_ID);
            }
        }
        logger.info("added listener on " + dataId + "(" + group + ")");
    }

    /**
     * Maps each caller listener to the adapter actually registered, so removal can pass the same
     * adapter object; registering the same listener again replaces its stored adapter.
     */
    private final Map<ITxcManagerListener, ManagerListener> listenerWrappers = new ConcurrentHashMap<ITxcManagerListener, ManagerListener>();

    private void addListener0(String dataId, String group, final ITxcManagerListener listener) {
        // The adapter forwards the executor and each received content to the caller listener.
        ManagerListener wrapper = new ManagerListener() {
            @Override
            public Executor getExecutor() {
                return listener.getExecutor();
            }

            @Override
            public void receiveConfigInfo(String routeRule) {
                listener.receiveConfigInfo(routeRule);
            }
        };
        listenerWrappers.put(listener, wrapper);
        env.addListeners(dataId, group, Arrays.asList(new ManagerListener[]{wrapper}));
    }

    /**
     * remove listener
     */
    @Override
    public void removeListener(final String dataId, final String group, final ITxcManagerListener listener) {
        if (CURRENT_DIAMOND_TENANT_ID == null) {
            removeListener0(dataId, group, listener);
        } else {
            try {
                // remove listener for default tenant
                setUserTenantAndCheck(DEFAULT_TENANT_ID);
                removeListener0(dataId, group, listener);
            } finally {
                // back to current tenant
                setUserTenantAndCheck(CURRENT_DIAMOND_TENANT_ID);
            }
        }
        logger.info("removed listener on " + dataId + "(" + group + ")");
    }

    /**
     * Takes the stored adapter out of the map; when none is stored, a fresh adapter around the
     * listener is passed instead.
     */
    private void removeListener0(String dataId, String group, final ITxcManagerListener listener) {
        // The wrapper given to addListener0 is passed here when it is known.
        ManagerListener wrapper = listenerWrappers.remove(listener);
        env.removeListener(dataId, group, wrapper != null ? wrapper : new ManagerListener() {
            @Override
            public Executor getExecutor() {
                return listener.getExecutor();
            }

            @Override
            public void receiveConfigInfo(String routeRule) {
                listener.receiveConfigInfo(routeRule);
            }
        });
    }

    @Override
    public boolean publishAggr(String dataId, String group, String datumId, String content) {
        // Up to 10 attempts with no pause between them; the first success returns true. After ten
        // false results a DiamondPublishAggrError is thrown, and an exception from env ends the
        // loop at once.
        for (int i = 0; i < 10; i++) {
            if (env.publishAggr(dataId, group, datumId, content)) {
                return true;
            }
        }
        throw new TxcException("publishAggr " + dataId + " timeout", TxcErrCode.DiamondPublishAggrError);
    }

    @Override
    public boolean remove(String dataId, String group) {
        return env.remove(dataId, group);
    }

    @Override
    public boolean removeAggr(String dataId, String group, String datumId) {
        return env.removeAggr(dataId, group, datumId);
    }

    /**
     * Static read through the client's global entry point, without env or the check counter, which
     * lets the static initializer use it before any instance exists.
     */
    public static String getConfigByDiamond(String dataId, String group, long timeoutMs) throws IOException {
        if (CURRENT_DIAMOND_TENANT_ID == null) {
            return Diamond.getConfig(dataId, group, timeoutMs);
        } else {
            try {
                // get config for default tenant
                setUserTenantAndCheck(DEFAULT_TENANT_ID);
                return Diamond.getConfig(dataId, group, timeoutMs);
            } finally {
                // back to current tenant
                setUserTenantAndCheck(CURRENT_DIAMOND_TENANT_ID);
            }
        }
    }

    @Override
    public String getConfig(String dataId, String group) {
        // Repeats the timed read until it returns, pausing one second after each IOException;
        // other exceptions propagate.
        long timeoutMs = 5000;
        while (true) {
            try {
                String data = getConfig(dataId, group, timeoutMs);
                return data;
            } catch (IOException e) {
                logger.error(TxcErrCode.DiamondGetConfig.errCode, TxcErrCode.DiamondGetConfig.errMessage, e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    @Override
    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        // Same tenant switching as addListener, with the tenant restored in finally even when the
        // read throws.
        if (CURRENT_DIAMOND_TENANT_ID == null) {
            String content = getConfig0(dataId, group, timeoutMs);
            logger.info("getConfig on " + dataId + "(" + group + ") = " + content);
            return content;
        } else {
            try {
                // get config for default tenant
                setUserTenantAndCheck(DEFAULT_TENANT_ID);
                String content = getConfig0(dataId, group, timeoutMs);
                logger.info("getConfig on " + dataId + "(" + group + ") = " + content);
                return content;
            } finally {
                // back to current tenant
                setUserTenantAndCheck(CURRENT_DIAMOND_TENANT_ID);
            }
        }
    }

    private String getConfig0(String dataId, String group, long timeoutMs) throws IOException {
        // The counter starts at MAX_CHECK_DIAMOND_COUNT, so the first call raises it to 1001,
        // which is above 1000, and triggers a check. Resetting it to 0 means the next check
        // happens on the 1001st later call. The second test inside the lock lets only one thread
        // reset and check.
        String data = env.getConfig(dataId, group, timeoutMs);
        // mod 1000
        if (checkDiamondCount.incrementAndGet() > MAX_CHECK_DIAMOND_COUNT) {
            synchronized (this) {
                if (checkDiamondCount.get() > MAX_CHECK_DIAMOND_COUNT) {
                    checkDiamondCount.set(0);
                    // This replaces the value read above with a non-null result of a direct server
                    // read, so a cached empty result does not stay in use unnoticed.
                    String checked = retryUpdateDiamondEnv(dataId, group, timeoutMs);
                    // A null result from the check keeps the value read from env.
                    if (checked != null) {
                        data = checked;
                    }
                }
            }
        }
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, data));
        return data;
    }

    public static void registerDynamicConfigListener(final String dataId, final String group,
                                                     final IConfigCallback configCallback) {
        // An unlocked containment check returns early, and the check is repeated under the set's
        // lock before adding. Nothing is recorded when no valid source exists, so a later call can
        // register the listener.
        String diamondId = TxcString.genUniqDiamondId(dataId, group);
        if (listenKeys == null) {
            listenKeys = new HashSet<String>();
        }

        if (listenKeys.contains(diamondId)) {
            // exist
            return;
        }

        if (_current != null && _current.isValid()) {
            synchronized (listenKeys) {
                if (listenKeys.contains(diamondId)) {
                    // exist
                    return;
                }
                listenKeys.add(diamondId);

                // add listener
                current().addListener(dataId, group, new ITxcManagerListener() {
                    @Override
                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        // A null content reaches the callback as null; then the listener is
                        // removed and its id dropped, so the entry can be registered again later.
                        if (configInfo == null) {
                            // diamond失效了，删除listener，并且通知应用，丢弃已经拿到的config
                            configCallback.callback(configInfo);
                            current().removeListener(dataId, group, this);
                            listenKeys.remove(diamondId);
                        } else {
                            configCallback.callback(configInfo);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isValid() {
        return env != null;
    }

    //-----------------------------------
    // 多diamond IP的支持
    //-----------------------------------
    protected LinkedHashSet<String> diamondIpList = new LinkedHashSet<String>();
    /**
     * Server that env is bound to; server rotation starts after it and stops when it comes back to
     * it.
     */
    protected String currentDiamondIp = null;
    /**
     * Caps how many servers one rotation tries and how far getNextDiamondIp scans.
     */
    private static int MAX_DIAMOND_IP_COUNT = 50;
    // mod MAX_CHECK_DIAMOND_COUNT
    protected AtomicInteger checkDiamondCount = new AtomicInteger(MAX_CHECK_DIAMOND_COUNT);
    /**
     * Reflective handle to the client's private getServerConfig, shared by all instances and
     * resolved once under the class lock.
     */
    private static Method checkDiamondMethod = null;

    //非线程安全的，只应在初始化时调用
    protected String processMultiDiamondIp(String serverIp) {
        // Splits on commas, trims each token and drops empty ones; the LinkedHashSet keeps
        // first-seen order and removes duplicates. For "h1, h2,h1" the list is [h1, h2] and h1 is
        // returned. With a single entry the input string is returned as passed.
        currentDiamondIp = serverIp;
        StringTokenizer stringTokenizer = new StringTokenizer(serverIp, ",");
        while (stringTokenizer.hasMoreElements()) {
            String ip = stringTokenizer.nextToken().trim();
            synchronized (this) {
                if (!StringUtils.isEmpty(ip)) {
                    diamondIpList.add(ip);
                }
            }
        }
        if (diamondIpList.size() > 1) {
            currentDiamondIp = diamondIpList.iterator().next();
        }
        return currentDiamondIp;
    }

    /**
     * Common diamond server port value.
     */
    protected int diamondPort = -1;

    /**
     * The value -1 means no port was given, and updateDiamondAndGetConfig then builds a plain
     * DiamondEnv instead of a DiamondTxcEnv.
     */
    protected int processDiamondPort(int port) {
        diamondPort = port;
        return diamondPort;
    }

    /**
     * 使用用户返回的是空结果的问题，定时检测当前读取的diamond配置是否可用。
     *
     * @param dataId
     * @param group
     * @param timeoutMs
     * @return
     */
    public String retryUpdateDiamondEnv(String dataId, String group, long timeoutMs) {
        // Calls getServerConfig through reflection with the current env and accepts a String or
        // ConfigInfo result. On a ConnectException with more than one server it rotates to another
        // server. If the rotation fails, or there is only one server, the counter is set so the
        // next read checks again. Other errors are logged and null is returned.
        try {
            if (checkDiamondMethod == null) {
                synchronized (DiamondUtil.class) {
                    if (checkDiamondMethod == null) {
                        checkDiamondMethod
                                = ClientWorker.class.getDeclaredMethod("getServerConfig",
                                DiamondEnv.class, String.class, String.class, long.class);
                        checkDiamondMethod.setAccessible(true);
                    }
                }
            }
            // A static invocation, so the null receiver is passed.
            Object rt = checkDiamondMethod.invoke(null, env, dataId, group, timeoutMs);
            if (rt == null) {
                return null;
            } else if (rt instanceof String) {
                return (String) rt;
            } else if (rt instanceof ConfigInfo) {
                return ((ConfigInfo) rt).getContent();
            } else {
                throw new RuntimeException("Unknown return Type of " + checkDiamondMethod);
            }
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof ConnectException) {
                if (diamondIpList.size() > 1) {
                    try {
                        String data = updateDiamondAndGetConfig(dataId, group, timeoutMs);
                        return data; //正常返回，才更新checkDiamondCount次数
                    } catch (Exception e1) {
                        logger.error(TxcErrCode.DiamondGetConfigTryAll.errCode, TxcErrCode.DiamondGetConfigTryAll.errMessage, e1.getMessage());
                    }
                }
                // The next getConfig0 call raises the counter to MAX_CHECK_DIAMOND_COUNT + 1 and
                // runs the check again at once.
                checkDiamondCount.set(MAX_CHECK_DIAMOND_COUNT);
            }
        } catch (Exception e) {
            logger.warn("invoke check Diamond method exception", e);
        }
        return null;
    }

    /**
     * Starts at the server after currentDiamondIp and builds a new env for each candidate. The
     * walk stops when the next server is the current one again, when there is no next server, or
     * after MAX_DIAMOND_IP_COUNT tries. For [h1, h2, h3] with current h1, it tries h2, then h3,
     * and then throws with message "h2 h3 ". It relies on retryUpdateDiamondEnv having already
     * resolved checkDiamondMethod.
     */
    private String updateDiamondAndGetConfig(String dataId, String group, long timeout) throws IOException {
        int i = 0;
        String ip = getNextDiamondIp(currentDiamondIp);
        StringBuffer usedIps = new StringBuffer();
        while (!StringUtils.isEmpty(ip) && !ip.equals(currentDiamondIp) && i < MAX_DIAMOND_IP_COUNT) {
            DiamondEnv newEnv = null;
            if (diamondPort == -1) {
                newEnv = new DiamondEnv(new String[]{ip});
            } else {
                newEnv = DiamondTxcEnv.create(diamondPort, new String[]{ip});
            }
            try {
                Object rt = checkDiamondMethod.invoke(null, newEnv, dataId, group, timeout);
                // A result of any other type makes the cast throw, which counts as a failure for
                // this server.
                String data = rt instanceof ConfigInfo ? ((ConfigInfo) rt).getContent() : (String) rt;
                // Server and env are swapped together under the instance lock, and only after a
                // successful read.
                synchronized (this) {
                    currentDiamondIp = ip;
                    env = newEnv;
                }
                return data;
            } catch (Exception e) {
                // Each failed server is appended to the message of the final exception.
                usedIps.append(ip).append(' ');
                ip = getNextDiamondIp(ip);
                i++;
            }
        }
        throw new RuntimeException(usedIps.toString());
    }

    /**
     * Get next diamond IP.
     *
     * @param currentIp
     * @return
     */
    private String getNextDiamondIp(String currentIp) {
        // Returns the entry after currentIp in insertion order, going back to the head after the
        // last entry; for [h1, h2, h3], h3 gives h1. An empty currentIp gives the head. It returns
        // null when there is at most one entry, when currentIp is not in the list, or when more
        // than MAX_DIAMOND_IP_COUNT other entries come before it.
        if (diamondIpList.size() <= 1) {
            return null;
        }
        Iterator<String> iter = diamondIpList.iterator();
        String headIp = null;

        int i = 0;
        synchronized (this) {
            while (iter.hasNext()) {
                String ip = iter.next();
                if (headIp == null) {
                    headIp = ip;
                }
                if (StringUtils.isEmpty(currentIp)) {
                    return headIp;
                } else if (ip.equals(currentIp)) {
                    if (iter.hasNext()) {
                        String nextIp = iter.next();
                        return nextIp;
                    } else {
                        return headIp;
                    }
                } else {
                    if (i > MAX_DIAMOND_IP_COUNT) {
                        return null;
                    }
                    i++;
                }
            }
        }
        return null;
    }
}
