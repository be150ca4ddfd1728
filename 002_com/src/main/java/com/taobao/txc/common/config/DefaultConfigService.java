package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;

import java.io.IOException;
import java.util.Arrays;

public class DefaultConfigService implements ConfigService {
    private static DiamondEnv diamondEnv = null;
    private final static LoggerWrap logger = LoggerInit.logger;

    static {
        // An explicit server address takes precedence over the default environment.
        String server = System.getProperty("diamond.server.ip");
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

    @Override
    public void addListener(String dataId, String group, ConfigListener listener) {

        if (diamondEnv == null) {
            ConfigService.centerService.addListener(dataId, group, listener);
            return;
        }
        // Wraps the caller's listener so the diamond client receives a ManagerListener.
        diamondEnv.addListeners(dataId, group, Arrays.asList(
            (ManagerListener)new DefaultListener(this, listener)));
    }

    @Override
    public void removeListener(String dataId, String group, ConfigListener listener) {
        if (diamondEnv == null) {
            ConfigService.centerService.removeListener(dataId, group, listener);
            return;
        }
        // Removal passes a new DefaultRemoveListener, a different object from the DefaultListener
        // that was added.
        diamondEnv.removeListener(dataId, group, (ManagerListener)new DefaultRemoveListener(this, listener));
    }

    @Override
    public String getConfigWithRetry(String dataId, String group) {
        // Retries every second without limit; the caller waits until a value or null comes back.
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
