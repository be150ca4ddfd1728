/*
 * Reads and publishes configuration through a Diamond client environment, and picks once per JVM
 * which concrete service the rest of the package uses. The static initializer first merges options
 * from the default environment into system properties, then tries DiamondConfigService.
 * getInstance falls back to CenterConfigService only when that failed. Subclass constructors fill
 * diamondEnv, serverAddresses, currentServer and serverPort through parseServerList and
 * updateServerPort. Reads go through getConfigWithTimeout, which now and then bypasses the env
 * with a direct server fetch; a connection failure there walks the address list in
 * failoverGetConfig and swaps diamondEnv to the first server that answers.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.ClientWorker;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.text.ConfigStringUtil;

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

/**
 * 配置服务的默认实现，操作diamond
 */
public abstract class BaseConfigService implements ConfigService {
    /**
     * Timeout in milliseconds for every read made through getConfig, and for the probe reads in
     * the subclass constructors.
     */
    protected static final long DEFAULT_TIMEOUT = 5000;
    protected static final String DEFAULT_CENTER_SERVERIP = "100.100.17.97";
    protected static final int DEFAULT_SERVERPORT = 8000;
    /**
     * Environment used by every read, publish and listener call. It is set by the subclass
     * constructor and replaced by failoverGetConfig when another server answers; isReady reports
     * false while it is null.
     */
    protected DiamondEnv diamondEnv;

    /**
     * Number of further reads between direct server fetches in getConfigWithTimeout, and also the
     * value failureCount is set back to after a connection failure.
     */
    protected static int maxFailures = 1000;
    private static final LoggerWrap log = LoggerInit.logger;

    public static ConfigService centerService = null;
    public static ConfigService defaultService = null;
    /**
     * What getInstance returns: the static initializer sets it to defaultService, or getInstance
     * sets it to centerService when the default could not be built.
     */
    protected static ConfigService activeService = null;
    /**
     * Keys already subscribed through the static subscribe, built by ConfigStringUtil.buildKey; a
     * key is added only once its listener is registered.
     */
    public static Set<String> pendingKeys = null;

    private static Map<String, String> configCache = null;
    /**
     * Distinct addresses from parseServerList, in insertion order; nextServer cycles through them
     * in that order.
     */
    protected LinkedHashSet<String> serverAddresses = new LinkedHashSet<>();
    /**
     * -1 means no port was set, and failoverGetConfig then builds envs without a port.
     */
    protected int serverPort = -1;
    /**
     * Address the env currently points at; failoverGetConfig stops its cycle when it comes back to
     * it.
     */
    protected String currentServer = null;
    /**
     * Upper bound on failover attempts and on the entries nextServer walks past while searching.
     */
    private static int maxServers = 50;

    /**
     * Starts at maxFailures, so the very first read increments it to 1001, exceeds 1000 and
     * already makes a direct server fetch.
     */
    protected AtomicInteger failureCount = new AtomicInteger(maxFailures);
    static {
        // Merging comes first because the DiamondConfigService constructor below reads its server
        // address and port from system properties, so options fetched here can redirect it.
        try {
            // 优先使用txc的环境变量设置
            String jvmConfig = Diamond.getConfig(
                    "com.taobao.txc.jvm.opts",
                    "TXC_GROUP",
                    5000);
            if (!StringUtils.isEmpty(jvmConfig)) {
                log.info("get txc jvm opts: " + jvmConfig);
                Properties props = System.getProperties();
                // Each parsed option is written over any system property with the same name.
                Map<String, String> optMap = ConfigStringUtil.parseOptions(jvmConfig);
                for (String key : optMap.keySet()) {
                    props.put(key, optMap.get(key));
                }
                System.setProperties(props);
            }
        } catch (ExceptionInInitializerError ex) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }

        //try init defaultService
        try {
            // A failure here leaves both defaultService and activeService null, which is what
            // makes getInstance try the center service instead.
            defaultService = new DiamondConfigService();
            activeService = defaultService;
        } catch (ExceptionInInitializerError ex) {
            //ignore
            log.warn("Init failed on default diamond");
        } catch (Throwable t) {
            //ignore
            log.warn("Init failed on default diamond");
        }
        configCache = new HashMap<>();
    }

    /**
     * Creates CenterConfigService lazily under the class lock when no service is active. If the
     * center is unreachable (DiamondCenterAccessError), console mode is forced through
     * ConfigManager and null is returned; because activeService stays null, every later call tries
     * the center again. Any other TxcException propagates to the caller.
     */
    public static ConfigService getInstance() {
        //try init centerService
        if (activeService == null) {
            synchronized (BaseConfigService.class) {
                // Rechecked under the lock so that concurrent callers build at most one center
                // service.
                if (activeService == null && defaultService == null) {
                    try {
                        centerService = new CenterConfigService();
                        activeService = centerService;
                    } catch (TxcException ex) {
                        if (ex.getErrcode() == TxcErrCode.DiamondCenterAccessError) {
                            ConfigManager.setForceConsole(true);
                            log.warn(String.format("diamond center failed, switch to console config"));
                        } else {
                            throw ex;
                        }
                    }
                }
            }
        }
        return activeService;
    }

    @Override
    public boolean publish(String dataId, String group, String content) {
        return diamondEnv.publishSingle(dataId, group, content);
    }

    /**
     * Remembers which adapter wraps each listener so removeListener can hand the same object back
     * to the env; adding the same listener again replaces the remembered adapter.
     */
    private final Map<ConfigListener2, DiamondListenerAdapter> listenerAdapters = new ConcurrentHashMap<ConfigListener2, DiamondListenerAdapter>();

    @Override
    public void addListener(String dataId, String group, ConfigListener2 l) {
        DiamondListenerAdapter adapter = new DiamondListenerAdapter(this, l);
        listenerAdapters.put(l, adapter);
        diamondEnv.addListeners(dataId, group, Arrays.asList(adapter));
    }

    @Override
    public void removeListener(String dataId, String group, ConfigListener2 l) {
        // The adapter given to addListener is passed here when it is known.
        DiamondListenerAdapter adapter = listenerAdapters.remove(l);
        diamondEnv.removeListener(dataId, group, adapter != null ? adapter : new ListenerRemover(this, l));
    }

    @Override
    public String getConfig(String dataId, String group) {
        while (true) {
            try {
                return getConfigWithTimeout(dataId, group, DEFAULT_TIMEOUT);
            } catch (IOException ex) {
                log.error(TxcErrCode.DiamondGetConfig.errCode, TxcErrCode.DiamondGetConfig.errMessage, new Object[]{ex.getMessage()});
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public String getConfigWithTimeout(String dataId, String group, long timeout) throws IOException {
        String result = diamondEnv.getConfig(dataId, group, timeout);
        // On every call after maxFailures further calls, the result of the env read is replaced by
        // a non-null direct server fetch through ClientWorker. This happens once per 1001 calls. A
        // ConnectException there sets the counter back to maxFailures, so the next call fetches
        // directly again.
        if (failureCount.incrementAndGet() > maxFailures) {
            synchronized (this) {
                // Checked again under the lock so that, among threads crossing the limit together,
                // only one resets the counter and fetches; the others keep their env result.
                if (failureCount.get() > maxFailures) {
                    // Reset before the fetch, so the following reads use the env result only,
                    // unless getServerConfig sets the counter back to maxFailures.
                    failureCount.set(0);
                    String serverResult = getServerConfig(dataId, group, timeout);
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
     * Registers l once per dataId/group key with the active service. When no service is active or
     * ready, nothing is recorded, so a later call with the same key can still register. The
     * unlocked contains check is only a fast path; the one under the lock decides.
     */
    public static void subscribe(String dataId, String group, ConfigListener l) {
        String key = ConfigStringUtil.buildKey(dataId, group);
        if (pendingKeys == null) {
            pendingKeys = new HashSet<String>();
        }
        if (pendingKeys.contains(key)) {
            return;
        }

        if (activeService != null && activeService.isReady()) {
            synchronized (pendingKeys) {
                if (pendingKeys.contains(key)) {
                    return;
                }
                pendingKeys.add(key);
                // getInstance() returns activeService here, which was just found to be non-null
                // and ready.
                getInstance().addListener(dataId, group, new KeyedListenerAdapter(l, dataId, group, key));
            }
        }
    }

    @Override
    public boolean isReady() {
        return diamondEnv != null;
    }

    /**
     * Splits a comma-separated list into serverAddresses, trimming entries and dropping empty
     * ones, and returns the address to connect to. With more than one distinct address the first
     * one is chosen, e.g. "a, b" gives {a, b} and returns "a"; otherwise the input string is kept
     * exactly as given.
     */
    protected String parseServerList(String serverList) {
        currentServer = serverList;
        StringTokenizer st = new StringTokenizer(serverList, ",");
        while (st.hasMoreElements()) {
            String server = st.nextToken().trim();
            synchronized (this) {
                if (!StringUtils.isEmpty(server)) {
                    serverAddresses.add(server);
                }
            }
        }
        if (serverAddresses.size() > 1) {
            currentServer = serverAddresses.iterator().next();
        }
        return currentServer;
    }

    /**
     * Records the port for later failover envs and returns it, so constructors can assign and log
     * it in one step.
     */
    protected int updateServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this.serverPort;
    }

    /**
     * Looked up once by reflection and shared by all instances; setAccessible allows calling the
     * non-public static method of ClientWorker, hence the null receiver in invoke.
     */
    private static Method getServerConfigMethod = null;

    /**
     * Fetches straight from the server through ClientWorker's getServerConfig with the current
     * env. Only a ConnectException starts failover, and only when there is more than one address.
     * If failover throws, or there is a single address, failureCount is set to maxFailures so the
     * next read fetches directly again. Every other failure yields null, which
     * getConfigWithTimeout treats as keeping the env result.
     */
    public String getServerConfig(String dataId, String group, long timeout) {
        try {
            if (getServerConfigMethod == null) {
                synchronized (BaseConfigService.class) {
                    if (getServerConfigMethod == null) {
                        getServerConfigMethod = ClientWorker.class.getDeclaredMethod(
                                "getServerConfig",
                                DiamondEnv.class,
                                String.class,
                                String.class,
                                long.class);
                        getServerConfigMethod.setAccessible(true);
                    }
                }
            }
            return (String)getServerConfigMethod.invoke(null, diamondEnv, dataId, group, timeout);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if ( t instanceof ConnectException) {
                if (serverAddresses.size() > 1) {
                    try {
                        return failoverGetConfig(dataId, group, timeout);
                    } catch (Exception ex) {
                        log.error(TxcErrCode.DiamondGetConfigTryAll.errCode, TxcErrCode.DiamondGetConfigTryAll.errMessage, new Object[]{ex.getMessage()});
                    }
                }
                failureCount.set(maxFailures);
            }
        } catch (Exception ex) {
            //ignore
        }
        return null;
    }

    /**
     * Tries the addresses after currentServer in order, wrapping to the head, until one answers,
     * the cycle returns to currentServer, or maxServers attempts fail. E.g. with a, b, c and
     * current a, it tries b, then c, then stops at a and throws with the message "b c ".
     * getServerConfigMethod is already set here, since getServerConfig looks it up before calling
     * this.
     */
    private String failoverGetConfig(String dataId, String group, long timeout) {
        int tryCount = 0;
        String ip = nextServer(currentServer);
        StringBuffer sb = new StringBuffer();
        while (!StringUtils.isEmpty(ip) && !ip.equals(currentServer) && tryCount < maxServers) {
            DiamondEnv env;
            if (serverPort == -1) {
                env = new DiamondEnv(new String[]{ip});
            } else {
                env = DiamondEnvFactory.create(serverPort, ip);
            }
            try {
                String result = (String)getServerConfigMethod.invoke(null, env, dataId, group, timeout);
                //use this ip for next requests
                synchronized (this) {
                    currentServer = ip;
                    diamondEnv = env;
                }
                return result;
            } catch (Exception ex) {
                sb.append(ip).append(' ');
                ip = nextServer(ip);
                ++tryCount;
            }
        }
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns the address after ip in insertion order. After the last address it returns the head,
     * and for an empty ip it also returns the head. It returns null when there is at most one
     * address or ip is not found. Example: with a, b, c, "b" gives "c" and "c" gives "a". The
     * search gives up with null once more than maxServers non-matching entries have been passed.
     */
    private String nextServer(String ip) {
        if (serverAddresses.size() <= 1) {
            return null;
        }
        Iterator<String> idter = serverAddresses.iterator();
        int i = 0;
        String head = null;
        synchronized (this) {
            while (idter.hasNext()) {
                String t = idter.next();
                if (head == null) head = t;
                if (StringUtils.isEmpty(ip)) return head; //start choose from head
                if (t.equals(ip))
                    if (idter.hasNext()) return idter.next();
                    else return head;
                else
                    if (i > maxServers) return null;
                ++i;
            }
            return null;
        }
    }

}
