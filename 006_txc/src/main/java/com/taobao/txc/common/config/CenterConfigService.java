/*
 * Connects to a central Diamond server whose address and port come from the system properties
 * diamond.center.server.ip and diamond.center.server.port, with built-in defaults for both. The
 * constructor builds diamondEnv through DiamondEnvFactory and then proves it usable by reading the
 * global rules. Any failure surfaces as a TxcException with DiamondCenterAccessError, which
 * getInstance turns into console mode.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

public class CenterConfigService extends BaseConfigService {

    private final static LoggerWrap log = LoggerInit.logger;

    public CenterConfigService() {
        String diamondServerIp = System.getProperty("diamond.center.server.ip");
        String txcServerPort = System.getProperty("diamond.center.server.port");

        // The default is recorded first so serverPort holds a valid port even when the property is
        // absent or not a number.
        int serverPort = DEFAULT_SERVERPORT;
        serverPort = updateServerPort(serverPort);

        if (txcServerPort != null) {
            try {
                int port = Integer.parseInt(txcServerPort);
                serverPort = updateServerPort(port);
            } catch (NumberFormatException ex) {
                //ignore
                log.warn(String.format("serverPort invalid:%s use default:%d", txcServerPort, DEFAULT_SERVERPORT));
            }
        }

        if (diamondServerIp == null || diamondServerIp.isEmpty()) {
            log.info(String.format("try diamond center %s port:%d", DEFAULT_CENTER_SERVERIP, serverPort));
            diamondEnv = DiamondEnvFactory.create(serverPort, DEFAULT_CENTER_SERVERIP);
        } else {
            log.info(String.format("try diamond center %s port:%d", diamondServerIp, serverPort));
            // A comma-separated list collapses to its first address here; the rest stay in
            // serverAddresses for failover.
            diamondServerIp = parseServerList(diamondServerIp);
            diamondEnv = DiamondEnvFactory.create(serverPort, diamondServerIp);
        }

        try {
            // Probe read: a null result or any error, including the TxcException thrown just
            // below, ends as DiamondCenterAccessError.
            String rules = diamondEnv.getConfig("com.taobao.txc.rules.global", "TXC_GROUP", DEFAULT_TIMEOUT);
            if (rules == null) {
                throw new TxcException(TxcErrCode.DiamondCenterAccessError);
            }
        } catch (Throwable ex){
            log.warn("Init failed on center diamond");
            throw new TxcException(TxcErrCode.DiamondCenterAccessError);
        }
    }

}
