/*
 * A DiamondEnv whose server list carries an explicit port: create wraps the hosts and the port,
 * turned into a string, in a PortServerListManager. Because the constructor is private, create is
 * the only way to build one.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.ServerListManager;

import java.util.Arrays;

public class PortDiamondEnv extends DiamondEnv {

    public static DiamondEnv create(int port, String... hosts) {
        PortServerListManager manager = new PortServerListManager(Arrays.asList(hosts), "" + port);
        return new PortDiamondEnv(manager);
    }

    private PortDiamondEnv(ServerListManager serverListManager) {
        super(serverListManager);
    }

}
