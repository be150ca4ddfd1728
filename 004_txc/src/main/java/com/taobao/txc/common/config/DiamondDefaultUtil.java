/*
 * Builds the default configuration client from system properties, taking the host from
 * diamond.txc.server.ip or else diamond.server.ip, and using the library's default environment
 * when neither is set. The constructor then reads the global TXC rules and throws if they are
 * missing or the read fails. DiamondUtil's static initializer catches that, leaving DEFAULT null
 * so the center client is used instead.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import java.io.IOException;

public class DiamondDefaultUtil extends DiamondUtil {

    private static final LoggerWrap logger = LoggerInit.logger;

    public DiamondDefaultUtil() {
        String serverIp = System.getProperty("diamond.txc.server.ip");
        if (serverIp == null || serverIp.isEmpty()) {
            serverIp = System.getProperty("diamond.server.ip");
        }
        if (serverIp == null || serverIp.isEmpty()) {
            logger.info("try diamond default");
            env = DiamondEnvRepo.defaultEnv;
        } else {
            String serverPort = System.getProperty("diamond.txc.server.port");
            serverIp = processMultiDiamondIp(serverIp);
            // A parsable port builds the client with it and records it for failover. A missing or
            // unparsable port gives a plain environment on the first host, and failover then also
            // builds plain environments.
            if (serverPort != null && !serverPort.isEmpty()) {
                try {
                    int port = processDiamondPort(Integer.parseInt(serverPort));
                    logger.info("try diamond " + serverIp + " port " + port);
                    env = DiamondTxcEnv.create(port, serverIp);
                } catch (Exception e) {
                    logger.info("try diamond " + serverIp);
                    env = new DiamondEnv(new String[]{serverIp});
                }
            } else {
                logger.info("try diamond " + serverIp);
                env = new DiamondEnv(new String[]{serverIp});
            }
        }

        try {
            String content = env.getConfig("com.taobao.txc.rules.global", "TXC_GROUP", 5000);
            if (content == null) {
                throw new RuntimeException("default diamond is invalid txc diamond");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
