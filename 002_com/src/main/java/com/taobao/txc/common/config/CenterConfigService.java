/*
 * Config service bound to a fixed server list chosen once at class load from system properties,
 * falling back to port 8000 and a built-in host. Listeners are wrapped in CenterListener before
 * being registered with the shared DiamondEnv. Reads go straight to that environment and are
 * logged, and getConfigWithRetry loops on getConfig until a read succeeds.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CenterConfigService implements ConfigService {
    private static DiamondEnv diamondEnv = null;
    private final static LoggerWrap logger = LoggerInit.logger;
    private static Map<String, String> configMap;

    static {
        String server = System.getProperty("diamond.center.server.ip");
        String usePort= System.getProperty("diamond.center.server.port");
        int port = 8000;
        // A port property that does not parse as an int is logged and ignored, so for example
        // "80a" leaves the port at 8000.
        if(usePort != null) {
            try {
                port = Integer.parseInt(usePort);
            } catch (NumberFormatException e) {
                logger.warn(String.format("serverPort invalid:%s use default:%d", usePort, port));
            }
        }

        // An empty server property counts as unset, so the built-in host is used.
        if (server != null && !server.isEmpty()) {
            logger.info(String.format("use diamond center %s port:%d", server, port));
            diamondEnv = PortDiamondEnv.create(port, server);
        } else {
            logger.info(String.format("use diamond center default %s port:%d", "100.100.17.97", port));
            diamondEnv = PortDiamondEnv.create(port, "100.100.17.97");
        }

        configMap = new HashMap<String, String>();
    }


    @Override
    public void addListener(String dataId, String group, ConfigListener listener) {

        diamondEnv.addListeners(dataId, group, Arrays.asList(
            (ManagerListener)new CenterListener(this, listener)));
    }

    @Override
    public void removeListener(String dataId, String group, ConfigListener listener) {
        diamondEnv.removeListener(dataId, group, (ManagerListener)new CenterRemoveListener(this, listener));
    }

    @Override
    public String getConfigWithRetry(String dataId, String group) {
        // Retries without limit: each IOException is logged, the thread waits 1000 ms, then tries
        // again with a 5000 ms timeout. An interrupt during the wait is swallowed and the loop
        // carries on. A null result from getConfig is returned, not retried.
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
        String result = diamondEnv.getConfig(dataId, group, timeout);
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, result));

        return result;
    }

}
