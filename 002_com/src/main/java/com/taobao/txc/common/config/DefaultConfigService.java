/*
 * Primary config service: at class load it binds a DiamondEnv to the host in diamond.server.ip, or
 * else to the library's default environment. addListener records each ConfigListener against the
 * DefaultListener wrapping it, so removeListener can pass that same wrapper back to the
 * environment. Reads are logged, and getConfigWithRetry repeats them until one succeeds.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultConfigService implements ConfigService {
    private static DiamondEnv diamondEnv = null;
    private final static LoggerWrap logger = LoggerInit.logger;

    static {
        String server = System.getProperty("diamond.server.ip");
        // An empty property counts as unset and falls back to the library's default environment.
        if (server != null && !server.isEmpty()) {
            logger.info("use diamond " + server);
            diamondEnv = new DiamondEnv(new String[] {server});
        } else {
            logger.info("use diamond default");
            try {
                // If the default environment fails to initialise, diamondEnv stays null and the
                // methods below hand on to the center service, as ConfigCache.service does.
                diamondEnv = DiamondEnvRepo.defaultEnv;
            } catch (ExceptionInInitializerError e) {
                logger.warn("server list get failed on default diamond util, try center...");
                ConfigCache.service = ConfigService.centerService;
            }

        }
    }

    /**
     * Maps each caller's listener to its wrapper. A second addListener with the same listener
     * replaces the mapping, so only the latest wrapper is found on removal.
     */
    private final Map<ConfigListener, DefaultListener> listeners = new ConcurrentHashMap<ConfigListener, DefaultListener>();

    @Override
    public void addListener(String dataId, String group, ConfigListener listener) {

        if (diamondEnv == null) {
            ConfigService.centerService.addListener(dataId, group, listener);
            return;
        }
        DefaultListener wrapper = new DefaultListener(this, listener);
        listeners.put(listener, wrapper);
        diamondEnv.addListeners(dataId, group, Arrays.asList((ManagerListener)wrapper));
    }

    @Override
    public void removeListener(String dataId, String group, ConfigListener listener) {
        if (diamondEnv == null) {
            ConfigService.centerService.removeListener(dataId, group, listener);
            return;
        }
        // The DefaultListener given to addListener is passed here when it is known.
        DefaultListener wrapper = listeners.remove(listener);
        // When no wrapper is recorded, for example for a listener already removed, a fresh
        // DefaultRemoveListener around the caller's listener is passed instead.
        diamondEnv.removeListener(dataId, group,
            wrapper != null ? (ManagerListener)wrapper : new DefaultRemoveListener(this, listener));
    }

    @Override
    public String getConfigWithRetry(String dataId, String group) {
        // Same loop as the center service: each IOException is logged, the thread sleeps 1000 ms
        // and retries with a 5000 ms timeout, and interrupts are swallowed, so it never gives up.
        // When diamondEnv is null the reads go through the center service's getConfig.
        while (true) {
            try {
                return getConfig(dataId, group, 5000);
            } catch (IOException e) {
                logger.error(TxcErrCode.DiamondGetConfig.errCode, TxcErrCode.DiamondGetConfig.errMessage, e.getMessage());

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public String getConfig(String dataId, String group, long timeout) throws IOException {
        if (diamondEnv == null) {
            return ConfigService.centerService.getConfig(dataId, group, timeout);
        }
        String result = diamondEnv.getConfig(dataId, group, timeout);
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, result));
        return result;
    }

}
