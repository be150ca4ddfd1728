/*
 * Builds a provider for a central config server whose host and port come from system properties,
 * with port 8000 and a fixed host as defaults. A host list goes through setServerList, which
 * stores every entry for failover, and the env is built on the host setServerList returns. The
 * constructor then reads the global rules once; a null result or any error becomes a TxcException
 * with DiamondCenterAccessError, which getInstance treats as the signal to switch to console
 * config.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

public class CenterDiamond extends AbstractDiamond {
    private final static LoggerWrap log = LoggerInit.logger;

    public CenterDiamond() {
        String centerServer = System.getProperty("diamond.center.server.ip");
        String centerServerPort = System.getProperty("diamond.center.server.port");

        int port = setPort(8000);
        if (centerServerPort != null) {
            try {
                // A port that does not parse keeps the 8000 already stored by setPort above.
                port = setPort(Integer.parseInt(centerServerPort));
            } catch (NumberFormatException e) {
                log.warn(String.format("serverPort invalid:%s use default:%d", centerServerPort, 8000));
            }
        }

        if (centerServer == null || centerServer.isEmpty()) {
            centerServer = "100.100.17.97";
            log.info(String.format("try diamond center %s port:%d", centerServer, port));
            // The default host is not added to serverList, so failover has no other server to try.
            env = PortDiamondEnv.create(port, centerServer);
        } else {
            log.info(String.format("try diamond center %s port:%d", centerServer, port));
            String part = setServerList(centerServer);

            env = PortDiamondEnv.create(port, part);
        }

        try {

            String config = env.getConfig("com.taobao.txc.rules.global", "TXC_GROUP", 5000);
            if (config == null) {
                throw new TxcException(TxcErrCode.DiamondCenterAccessError);
            }
        } catch (Throwable throwable) {
            log.warn("Init failed on center diamond");
            throw new TxcException(TxcErrCode.DiamondCenterAccessError);
        }

    }
}
