/*
 * Builds a configuration client for a center server, with the port from diamond.center.server.port
 * or else 8000, and the host from diamond.center.server.ip or else a built-in fixed host.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

public class DiamondCenterUtil extends DiamondUtil {

    private static final LoggerWrap logger = LoggerInit.logger;

    public DiamondCenterUtil() {
        String serverIp = System.getProperty("diamond.center.server.ip");
        String serverPort = System.getProperty("diamond.center.server.port");
        // The port is recorded for failover; a non-numeric property is logged and 8000 kept.
        int iServerPort = processDiamondPort(8000);
        if (serverPort != null) {
            try {
                iServerPort = processDiamondPort(Integer.parseInt(serverPort));
            } catch (NumberFormatException nfe) {
                logger.warn(String.format("serverPort invalid:%s use default:%d", serverPort, 8000));
            }
        }

        if (serverIp == null || serverIp.isEmpty()) {
            logger.info(String.format("try diamond center %s port:%d", "100.100.17.97", iServerPort));
            env = DiamondTxcEnv.create(iServerPort, "100.100.17.97");
        } else {
            logger.info(String.format("try diamond center %s port:%d", serverIp, iServerPort));
            // Of a comma-separated list only the first distinct host backs the client; the rest
            // stay in DiamondUtil's list for failover.
            serverIp = processMultiDiamondIp(serverIp);
            env = DiamondTxcEnv.create(iServerPort, serverIp);
        }

    }
}
