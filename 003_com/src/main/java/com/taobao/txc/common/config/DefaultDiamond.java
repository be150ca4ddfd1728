/*
 * Builds a provider from diamond.txc.server.ip, else diamond.server.ip, plus an optional
 * diamond.txc.server.port; with no host it uses the Diamond client's default env. It then requires
 * a non-null read of the global rules. Any failure, including a null result, leaves the
 * constructor as a RuntimeException; AbstractDiamond's static block catches it, and getInstance
 * then tries the center provider.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

public class DefaultDiamond extends AbstractDiamond {
    private final static LoggerWrap log = LoggerInit.logger;

    public DefaultDiamond() {
        String server = System.getProperty("diamond.txc.server.ip");
        if (server == null || server.isEmpty()) {
            server = System.getProperty("diamond.server.ip");
        }

        if (server != null && !server.isEmpty()) {
            String p = System.getProperty("diamond.txc.server.port");
            server = setServerList(server);

            if (p != null && !p.isEmpty()) {
                try {
                    // If the port does not parse, setPort is never reached, so port stays -1 and
                    // the catch builds a plain DiamondEnv on the host.
                    int port = setPort(Integer.parseInt(p));
                    log.info("try diamond " + server + " port " + port);
                    env = PortDiamondEnv.create(port, server);
                } catch (Exception e) {
                    log.info("try diamond " + server);
                    env = new DiamondEnv(new String[]{server});
                }
            } else {
                log.info("try diamond " + server);
                env = new DiamondEnv(new String[]{server});
            }
        } else {
            log.info("try diamond default");
            env = DiamondEnvRepo.defaultEnv;
        }

        try {
            String config = env.getConfig("com.taobao.txc.rules.global", "TXC_GROUP", 5000);
            if (config == null) {
                throw new RuntimeException("default diamond is invalid txc diamond");
            }
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }
}
