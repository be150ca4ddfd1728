/*
 * Base for the configuration clients, wrapping a client environment held in env. A static
 * initializer copies TXC JVM options read from the configuration service into system properties,
 * then tries to build DiamondDefaultUtil; current() falls back to DiamondCenterUtil when that
 * failed. getConfig periodically probes the current server and, on a connection failure, walks the
 * comma-separated host list to switch env to a reachable host. registerDynamicConfigListener keeps
 * one listener per data id and group, and drops it when the config turns null.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.ClientWorker;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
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

public abstract class DiamondUtil implements ConfigUtil {

    protected DiamondEnv env;
    protected static int MAX_CHECK_DIAMOND_COUNT = 1000; // 1000次get请求检查一次

    private static final LoggerWrap logger = LoggerInit.logger;
    public static ConfigUtil CENTER = null;
    public static ConfigUtil DEFAULT;
    protected static ConfigUtil _current;

    static {
        DEFAULT = null;
        _current = null;
        try{
            // These options are applied before DiamondDefaultUtil is built, so options naming its
            // host or port take effect; any failure here is ignored.
            String jvmOpts = Diamond.getConfig("com.taobao.txc.jvm.opts", "TXC_GROUP", 5000);
            if (!StringUtils.isEmpty(jvmOpts)) {
                logger.info("get txc jvm opts: " + jvmOpts);
                Properties properties = System.getProperties();
                Map<String, String> opts = TxcString.parseTxcJvmOpts(jvmOpts);
                for (String key: opts.keySet()) {
                    properties.put(key, opts.get(key));
                }
                System.setProperties(properties);
            }
        } catch(ExceptionInInitializerError e) {

        } catch (Throwable e) {
        }
        // A failed constructor leaves DEFAULT and _current null, so current() builds the center
        // client on first use.
        try {
            DEFAULT = new DiamondDefaultUtil();
            _current = DEFAULT;
        } catch (ExceptionInInitializerError e) {
            logger.warn("Init failed on default diamond");
        } catch (RuntimeException e) {
            logger.warn("Init failed on default diamond", e);
        } catch (Throwable e) {
            logger.warn("Init failed on default diamond");
        }
    }

    /**
     * A center client is built only if DEFAULT is null; otherwise the static block already set
     * _current. An exception from the DiamondCenterUtil constructor reaches the caller.
     */
    public static ConfigUtil current() {
        if (_current == null) {
            synchronized (DiamondUtil.class) {
                if (_current == null) {
                    if (DEFAULT == null) {
                        CENTER = new DiamondCenterUtil();
                        _current = CENTER;
                    }
                }
            }
        }
        return _current;
    }

    @Override
    public boolean publishSingle(String dataId, String group, String content) {
        return env.publishSingle(dataId, group, content);
    }

    /**
     * Keeps each listener's wrapper, so removeListener can pass the same object the environment
     * holds; a second addListener for one listener replaces the stored wrapper.
     */
    private final Map<ITxcManagerListener, ManagerListener> listenerWrappers = new ConcurrentHashMap<ITxcManagerListener, ManagerListener>();

    @Override
    public void addListener(final String dataId, final String group, final ITxcManagerListener listener) {
        ManagerListener wrapper = new ManagerListener(){
            @Override
            public Executor getExecutor() {
                return listener.getExecutor();
            }

            @Override
            public void receiveConfigInfo(String configInfo) {
                listener.receiveConfigInfo(configInfo);
            }
        };
        listenerWrappers.put(listener, wrapper);
        env.addListeners(dataId, group, Arrays.asList(wrapper));
    }

    @Override
    public void removeListener(String dataId, String group, final ITxcManagerListener listener) {
        // The wrapper given to addListener is passed here when it is known.
        ManagerListener wrapper = listenerWrappers.remove(listener);
        env.removeListener(dataId, group, wrapper != null ? wrapper : new ManagerListener(){
            @Override
            public Executor getExecutor() {
                return listener.getExecutor();
            }

            @Override
            public void receiveConfigInfo(String configInfo) {
                listener.receiveConfigInfo(configInfo);
            }
        });
    }

    @Override
    public String getConfig(String dataId, String group) {
        // Loops until a read returns: each IOException is logged and followed by a one-second
        // pause, an interrupt during the pause is swallowed, and only an unchecked exception also
        // leaves the loop.
        long timeoutMs = 5000;
        while (true) {
            try {
                return getConfig(dataId, group, timeoutMs);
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
        String data = env.getConfig(dataId, group, timeoutMs);
        // The counter starts at the limit, so the very first call already triggers the probe; its
        // non-null result replaces the normal read.
        if (checkDiamondCount.incrementAndGet() > MAX_CHECK_DIAMOND_COUNT) {
            // The re-check and reset to 0 under the lock let one thread probe per window; the next
            // probe comes when the counter passes 1000 again, 1001 calls later.
            synchronized (this) {
                if (checkDiamondCount.get() > MAX_CHECK_DIAMOND_COUNT) {
                    checkDiamondCount.set(0);
                    String checked = retryUpdateDiamondEnv(dataId, group, timeoutMs);
                    if (checked != null) {
                        data = checked;
                    }
                }
            }
        }
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, data));
        return data;
    }

    /**
     * Ids from TxcString.genUniqDiamondId for data id and group pairs being listened to; created
     * on first registration.
     */
    public static Set<String> listenKeys;

    public static void registerDynamicConfigListener(final String dataId, final String group, final IConfigCallback configCallback) {

        final String diamondId = TxcString.genUniqDiamondId(dataId, group);

        if (listenKeys == null) {
            listenKeys = new HashSet<String>();
        }
        // The unlocked check is a fast path and the locked one decides. Without a valid client
        // nothing is recorded, so a later call can still register.
        if (listenKeys.contains(diamondId)) return;

        if (_current != null && _current.isValid()) {
            synchronized (listenKeys) {
                if (listenKeys.contains(diamondId)) return;
                listenKeys.add(diamondId);
                current().addListener(dataId, group, new ITxcManagerListener() {
                    @Override
                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        // On null the callback gets null once, then the listener is removed and
                        // the id forgotten so a later registration can listen again.
                        if (configInfo == null) {
                            configCallback.callback(configInfo);
                            DiamondUtil.current().removeListener(dataId, group, this);
                            listenKeys.remove(diamondId);
                        } else {
                            configCallback.callback(configInfo);
                        }
                    }
                });
            }
        }
    }

    private static Map<String, String> diamondDynamicConfigs = new HashMap<String, String>();

    @Override
    public boolean isValid() {
        return env != null;
    }

    /**
     * Distinct hosts in the order given, forming the ring that failover walks.
     */
    protected LinkedHashSet<String> diamondIpList = new LinkedHashSet<String> ();
    /**
     * -1 means no explicit port, so failover builds plain environments.
     */
    protected int diamondPort = -1;
    protected String currentDiamondIp = null;
    private static int MAX_DIAMOND_IP_COUNT = 50;
    /**
     * Shared with retryUpdateDiamondEnv, which sets it back to the limit after a failed connection
     * so the next read probes again.
     */
    protected AtomicInteger checkDiamondCount = new AtomicInteger(MAX_CHECK_DIAMOND_COUNT);

    /**
     * Example: "a, b ,a" stores a and b and returns "a". With a single token the input is returned
     * as given, spaces or a trailing comma included.
     */
    protected String processMultiDiamondIp(String serverIp) {
        currentDiamondIp = serverIp;
        StringTokenizer stringTokenizer = new StringTokenizer(serverIp,",");
        while (stringTokenizer.hasMoreElements()) {
            String ip = stringTokenizer.nextToken().trim();
            // put to ip list
            synchronized (this){
                if(!StringUtils.isEmpty(ip)) {
                    diamondIpList.add(ip);
                }
            }
        }
        if (diamondIpList.size() > 1) {
            // return first ip
            Iterator<String> iter = diamondIpList.iterator();
            currentDiamondIp = iter.next();
        }
        return currentDiamondIp;
    }

    protected int processDiamondPort(int port) {
        diamondPort = port;
        return diamondPort;
    }

    private static Method checkDiamondMethod = null;
    /**
     * Calls the client's non-public static getServerConfig by reflection on env, looking it up
     * once. Only a ConnectException from it leads to failover, and only with two or more hosts;
     * any other failure returns null, keeping the normal read.
     */
    public String retryUpdateDiamondEnv(String dataId, String group, long timeoutMs) {
        try {
            if (checkDiamondMethod == null) {
                synchronized (DiamondUtil.class) {
                    if (checkDiamondMethod == null) {
                        checkDiamondMethod = ClientWorker.class.getDeclaredMethod("getServerConfig", DiamondEnv.class, String.class, String.class, long.class);
                        checkDiamondMethod.setAccessible(true);
                    }
                }
            }
            return (String)checkDiamondMethod.invoke(null, env, dataId, group, timeoutMs);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof ConnectException) {
                // try next
                if (diamondIpList.size() > 1) {
                    try {
                        return updateDiamondAndGetConfig(dataId, group, timeoutMs);
                    } catch (Exception e1) {
                        logger.error(TxcErrCode.DiamondGetConfigTryAll.errCode, TxcErrCode.DiamondGetConfigTryAll.errMessage, e1.getMessage());
                    }
                }

                // Reached when there is no other host or every other host failed.
                checkDiamondCount.set(MAX_CHECK_DIAMOND_COUNT);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Probes the hosts after currentDiamondIp in ring order, each with a fresh environment using
     * diamondPort when set, and relies on checkDiamondMethod already looked up. The first host to
     * answer becomes env and currentDiamondIp and its data is returned. Walking stops back at the
     * current host, on a null host or after MAX_DIAMOND_IP_COUNT tries, then throws listing the
     * failed hosts. Example: hosts a, b, c with current a try b, then c, then stop at a.
     */
    private String updateDiamondAndGetConfig(String dataId, String group, long timeout) throws IOException {
        String data;
        DiamondEnv newEnv;
        int i = 0;
        String ip = getNextDiamondIp(currentDiamondIp);
        StringBuffer usedIps = new StringBuffer();
        while (!StringUtils.isEmpty(ip) && !ip.equals(currentDiamondIp) && i < MAX_DIAMOND_IP_COUNT) {
            if (diamondPort == -1) {
                newEnv = new DiamondEnv(new String[]{ip});
            } else {
                newEnv = DiamondTxcEnv.create(diamondPort, ip);
            }
            try {
                data = (String)checkDiamondMethod.invoke(null, newEnv, dataId, group, timeout);
                synchronized(this){
                    currentDiamondIp = ip;
                    env = newEnv;
                }
                return data;
            } catch (Exception e) {
                usedIps.append(ip).append(' ');
                ip = getNextDiamondIp(ip);
                i++;
            }
        }

        throw new RuntimeException(usedIps.toString());
    }

    /**
     * Returns the host after currentIp in insertion order, wrapping to the first: with a, b, c, b
     * is followed by c and c by a. An empty currentIp gives the first host; null comes back with
     * at most one host or when currentIp is not found.
     */
    private String getNextDiamondIp(String currentIp){
        if(diamondIpList.size() <= 1) return null;
        Iterator<String> iter = diamondIpList.iterator();
        String ip = null,headIp = null;
        int i = 0;
        synchronized(this){
            while (iter.hasNext()) { // foreach.
                ip = iter.next();
                if (headIp == null) {
                    headIp = ip;
                }

                if (StringUtils.isEmpty(currentIp)) return headIp;

                if (ip.equals(currentIp)) {
                    if (iter.hasNext()) {
                        String nextIp = iter.next();
                        return nextIp;
                    } else {
                        return headIp;
                    }
                }
                if (i > MAX_DIAMOND_IP_COUNT) {
                    return null;
                }
                i++;
            }
        }
        return null;
    }

}
