/*
 * Builds the default Diamond environment for txc from system properties and checks that it serves
 * txc rules. diamond.txc.server.ip takes precedence over diamond.server.ip; with neither set, the
 * client library's default environment is used. A port from diamond.txc.server.port is applied
 * through DiamondEnvFactory. The env is built without a port when that property is missing, or
 * when parsing the port or creating the env with it fails.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

/**
 * txc专用的diamond config service
 */
public class DiamondConfigService extends BaseConfigService {

    private final static LoggerWrap log = LoggerInit.logger;


    public DiamondConfigService() {

        //优先从txc开头的key获取设置
        String diamondConfigKey = "diamond.txc.server.ip";
        String diamondServerIp = System.getProperty(diamondConfigKey);
        if (diamondServerIp == null || diamondServerIp.isEmpty()) {
            diamondConfigKey = "diamond.server.ip";
            diamondServerIp = System.getProperty(diamondConfigKey);
        }

        if (diamondServerIp == null || diamondServerIp.isEmpty()) {
            log.info("try diamond default");
            diamondEnv = DiamondEnvRepo.defaultEnv;
        } else {
            String txcServerPort = System.getProperty("diamond.txc.server.port");
            //try parse server list
            diamondServerIp = parseServerList(diamondServerIp);
            if (txcServerPort != null && !txcServerPort.isEmpty()) {
                try {
                    // serverPort is updated only when the port parses; on a parse failure it stays
                    // -1, so failover envs are also built without a port.
                    int port = updateServerPort(Integer.parseInt(txcServerPort));

                    log.info("try diamond " + diamondServerIp + " port " + port);
                    diamondEnv = DiamondEnvFactory.create(port, diamondServerIp);
                } catch (Exception ex) {
                    //ignore
                    log.info("try diamond " + diamondServerIp);
                    diamondEnv = new DiamondEnv(new String[]{diamondServerIp});
                }
            } else {
                log.info("try diamond " + diamondServerIp);
                diamondEnv = new DiamondEnv(new String[]{diamondServerIp});
            }
        }
        try {
            // A null result is wrapped again as RuntimeException by the catch below; the static
            // initializer of BaseConfigService catches either case, logs it and moves on.
            String rules = diamondEnv.getConfig("com.taobao.txc.rules.global", "TXC_GROUP", DEFAULT_TIMEOUT);
            if (rules == null) {
                throw new RuntimeException("default diamond is invalid txc diamond");
            }
        } catch (Throwable ex){
            throw new RuntimeException(ex);
        }
    }

}
