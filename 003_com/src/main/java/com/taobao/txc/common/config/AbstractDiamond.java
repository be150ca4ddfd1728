/*
 * Provides config reads, writes and change listeners on top of a Diamond client env, and picks one
 * provider for the whole JVM. When the class loads, it merges JVM options fetched from the config
 * service into system properties and then tries to build a DefaultDiamond. getInstance builds a
 * CenterDiamond only when that attempt failed. Subclass constructors set env and, from host lists,
 * serverList and port. Reads go through getConfigTimeout, which periodically also reads directly
 * from the server by reflection and, if the connection fails, walks serverList in failover.
 * subscribe keeps one RuleChangeListener per dataId/group pair through pendingKeys.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.ClientWorker;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.text.TextUtils;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDiamond implements ConfigProvider {
    /**
     * Set by each subclass constructor; isAvailable is true once it is non-null, and failover
     * replaces it with an env for the server that answered.
     */
    protected DiamondEnv env;
    /**
     * Number of env reads allowed between direct server reads; see requestCount.
     */
    protected static int retryThreshold = 1000;
    private static final LoggerWrap log = LoggerInit.logger;
    public static ConfigProvider centerConfig = null;
    public static ConfigProvider defaultConfig = null;
    /**
     * Provider handed out by getInstance: the static block sets it to defaultConfig when that
     * builds, otherwise getInstance sets it to centerConfig.
     */
    protected static ConfigProvider activeConfig = null;
    /**
     * Keys from TextUtils.formatPair for pairs that already have a listener; created on first
     * subscribe, and RuleChangeListener removes a key when its config turns null.
     */
    public static Set<String> pendingKeys;

    static {
        // Runs before any provider is built, so properties fetched here, such as server hosts, are
        // visible to the constructors below; any Throwable is caught and class loading continues
        // without them.
        try {
            String txcJvmOpts = Diamond.getConfig("com.taobao.txc.jvm.opts", "TXC_GROUP", 5000);
            if (!StringUtils.isEmpty(txcJvmOpts)) {
                log.info("get txc jvm opts: " + txcJvmOpts);
                Properties properties = System.getProperties();
                Map<String, String> map = TextUtils.parseSystemProperties(txcJvmOpts);
                for (String key : map.keySet()) {
                    properties.put(key, map.get(key));
                }
                System.setProperties(properties);
            }
        } catch (ExceptionInInitializerError error) {
        } catch (Throwable error) {
        }

        // DefaultDiamond throws when its env returns null for the global rules; defaultConfig and
        // activeConfig then stay null and getInstance tries the center provider.
        try {
            defaultConfig = new DefaultDiamond();
            activeConfig = defaultConfig;
        } catch (ExceptionInInitializerError error) {
            log.warn("Init failed on default diamond");
        } catch (Throwable throwable) {
            log.warn("Init failed on default diamond");
        }
    }

    private static Map<String, String> configMap = new HashMap<>();

    /**
     * Double-checked lazy choice, entered only while activeConfig is null and no default provider
     * exists. A DiamondCenterAccessError turns on console config and leaves activeConfig null, so
     * this returns null and the next call tries the center again; other TxcExceptions propagate.
     */
    public static ConfigProvider getInstance() {
        if (activeConfig == null) {
            synchronized (AbstractDiamond.class) {
                if (activeConfig == null) {
                    if (defaultConfig == null) {
                        try {
                            centerConfig = new CenterDiamond();
                            activeConfig = centerConfig;
                        } catch (TxcException ex) {
                            if (ex.getErrcode() == TxcErrCode.DiamondCenterAccessError) {
                                DiamondConfig.setConsoleConfigEnabled(true);
                                log.warn(String.format("diamond center failed, switch to console config"));
                            } else {
                                throw ex;
                            }
                        }
                    }
                }
            }
        }
        return activeConfig;
    }

    @Override
    public boolean putConfig(String dataId, String group, String content) {
        return env.publishSingle(dataId, group, content);
    }

    /**
     * Records the adapter registered for each listener so removeListener can pass the env that
     * same object; adding the same listener again overwrites its entry.
     */
    private final Map<ConfigListener, AddListenerAdapter> listenerAdapters = new ConcurrentHashMap<ConfigListener, AddListenerAdapter>();

    @Override
    public void addListener(String dataId, String group, ConfigListener listener) {
        // The adapter forwards the env's callbacks to the listener and uses the executor the
        // listener supplies.
        AddListenerAdapter adapter = new AddListenerAdapter(this, listener);
        listenerAdapters.put(listener, adapter);
        env.addListeners(dataId, group, Arrays.asList(adapter));

    }

    @Override
    public void removeListener(String dataId, String group, ConfigListener listener) {
        // The adapter given to addListener is passed here when it is known.
        AddListenerAdapter adapter = listenerAdapters.remove(listener);
        env.removeListener(dataId, group, adapter != null ? adapter : new RemoveListenerAdapter(this, listener));
    }

    /**
     * Registers at most one RuleChangeListener per dataId/group. It returns early when the key is
     * pending or no provider is available, and in that case it does not record the key, so a later
     * call can retry. The key is checked again under the pendingKeys lock before it is added.
     */
    public static void subscribe(String dataId, String group, RuleConsumer callback) {
        String cacheKey = TextUtils.formatPair(dataId, group);
        if (pendingKeys == null)
            pendingKeys = new HashSet<>();

        if (pendingKeys.contains(cacheKey))
            return;

        if (activeConfig == null || !activeConfig.isAvailable())
            return;

        synchronized (pendingKeys) {
            if (pendingKeys.contains(cacheKey))
                return;

            pendingKeys.add(cacheKey);

            getInstance().addListener(dataId, group, new RuleChangeListener(callback, dataId, group, cacheKey));
        }
    }

    @Override
    public boolean isAvailable() {
        return env != null;
    }

    /**
     * Blocks until a read succeeds. Each IOException is logged and the read repeats after one
     * second with no attempt limit, and an interrupt during the sleep is caught, so the loop keeps
     * going.
     */
    @Override
    public String getConfig(String dataId, String group) {
        while (true) {
            try {
                return getConfigTimeout(dataId, group, 5000);
            } catch (IOException e) {
                log.error(TxcErrCode.DiamondGetConfig.errCode, TxcErrCode.DiamondGetConfig.errMessage,
                        new Object[]{e.getMessage()});
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * requestCount starts at retryThreshold (1000), so the first call raises it to 1001, passes
     * the check, resets it to 0 and also reads directly. Calls 2 through 1001 bring it back to
     * 1000, so call 1002 is the next direct read. The recheck under the lock lets only one thread
     * reset it when several cross the threshold together.
     */
    @Override
    public String getConfigTimeout(String dataId, String group, long timeoutMs) throws IOException {
        String result = env.getConfig(dataId, group, timeoutMs);
        if (requestCount.incrementAndGet() > retryThreshold) {
            synchronized (this) {
                if (requestCount.get() > retryThreshold) {
                    requestCount.set(0);
                    // The direct server read replaces the env result unless that read returns null.
                    String serverResult = getServerConfig(dataId, group, timeoutMs);
                    if (serverResult != null) {
                        result = serverResult;
                    }
                }
            }
        }
        log.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, result));
        return result;
    }

    /**
     * Ordered, de-duplicated hosts; nextServer walks them in insertion order and wraps from the
     * last to the first.
     */
    protected LinkedHashSet<String> serverList = new LinkedHashSet<String>();
    /**
     * -1 means no explicit port, and failover then builds a plain DiamondEnv instead of a
     * PortDiamondEnv.
     */
    protected int port = -1;
    protected AtomicInteger requestCount = new AtomicInteger(retryThreshold);
    /**
     * Handle to ClientWorker's private static getServerConfig, resolved once and shared by all
     * instances; failover uses it after getServerConfig has set it.
     */
    private static Method getServerConfigMethod = null;

    /**
     * Appends the trimmed, non-empty comma-separated entries to serverList across calls. It
     * returns the input unchanged when at most one server is stored, else the first stored one;
     * for example "a, b" stores a and b and returns "a".
     */
    protected String setServerList(String servers) {
        currentServer = servers;
        StringTokenizer lines = new StringTokenizer(servers, ",");
        while (lines.hasMoreElements()) {
            String server = lines.nextToken().trim();
            synchronized (this) {
                if (!StringUtils.isEmpty(server))
                    serverList.add(server);
            }
        }

        if (serverList.size() > 1) {
            currentServer = serverList.iterator().next();
        }

        return currentServer;
    }

    protected int setPort(int p) {
        port = p;
        return port;
    }

    /**
     * Reads the config directly from the server through ClientWorker's private getServerConfig,
     * trying the other configured servers when the connection fails.
     */
    public String getServerConfig(String dataId, String group, long timeoutMs) {
        String diamond = null;
        try {
            if (getServerConfigMethod == null) {
                synchronized (AbstractDiamond.class) {
                    if (getServerConfigMethod == null) {
                        getServerConfigMethod = ClientWorker.class.getDeclaredMethod("getServerConfig", DiamondEnv.class,
                                String.class, String.class, long.class);
                        getServerConfigMethod.setAccessible(true);
                    }
                }
            }

            // Called as a static method with env as its first argument.
            diamond = (String) getServerConfigMethod.invoke(null, env, dataId, group, timeoutMs);
        } catch (InvocationTargetException e) {
            // Only connection failures lead to failover, and only when more than one server is
            // known. If failover throws, or there is no other server, requestCount goes back to
            // retryThreshold so the next getConfigTimeout call tries a direct read again. Other
            // failures return null, so the caller keeps the env result.
            if (e.getTargetException() instanceof ConnectException) {
                if (serverList.size() > 1) {
                    try {
                        return failover(dataId, group, timeoutMs);
                    } catch (Exception ex) {
                        log.error(TxcErrCode.DiamondGetConfigTryAll.errCode, TxcErrCode.DiamondGetConfigTryAll.errMessage,
                                new Object[]{ex.getMessage()});
                    }
                }
                requestCount.set(retryThreshold);
            }
        } catch (Exception e) {
            log.warn("direct server config read failed: " + e.getMessage());
        }
        return diamond;
    }

    protected String currentServer = null;
    private static int maxServers = 50;

    /**
     * Tries each other server once, starting after currentServer, until one answers, the walk
     * comes back to currentServer, or maxServers attempts pass. The first success moves
     * currentServer and env to that server under the instance lock. If none answers, the exception
     * message lists the servers tried, separated by spaces; with a,b,c and current b it tries c,
     * then a.
     */
    private String failover(String dataId, String group, long timeoutMs) {
        String server = nextServer(currentServer);
        int count = 0;
        StringBuffer sb = new StringBuffer();
        while (!StringUtils.isEmpty(server) && !server.equals(currentServer) && count < maxServers) {
            DiamondEnv current = null;

            if (port == -1) {
                current = new DiamondEnv(new String[]{server});
            } else {
                current = PortDiamondEnv.create(port, new String[]{server});
            }
            try {
                // Any failure from this candidate moves on to the next server.
                String diamond = (String) getServerConfigMethod.invoke(null, current, dataId, group, timeoutMs);
                synchronized (this) {
                    currentServer = server;
                    env = current;
                }
                return diamond;
            } catch (Exception e) {
            }

            sb.append(server).append(' ');
            server = nextServer(server);
            count++;
        }
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns the entry after the given one, wrapping from the last to the first; an empty
     * argument gives the first entry. It returns null with fewer than two servers, when the
     * argument is not present, or once the scan passes maxServers entries.
     */
    private String nextServer(String server) {
        if (serverList.size() <= 1)
            return null;
        Iterator<String> servers = serverList.iterator();
        String first = null;
        int i = 0;
        synchronized (this) {
            while (servers.hasNext()) {
                String c = servers.next();
                if (first == null)
                    first = c;
                if (StringUtils.isEmpty(server))
                    return first;
                if (c.equals(server)) {
                    if (!servers.hasNext()) {
                        return first;
                    }
                    return servers.next();
                }
                if (i > maxServers)
                    return null;
                i++;
            }
        }
        return null;
    }

}
