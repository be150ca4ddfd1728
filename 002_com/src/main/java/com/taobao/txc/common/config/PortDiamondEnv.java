/*
 * DiamondEnv over a fixed server list that answers one given port for every host. It is built only
 * through create, which wraps the hosts in a PortServerListManager.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.ServerListManager;

import java.util.Arrays;

public class PortDiamondEnv extends DiamondEnv {
    public static DiamondEnv create(int port, String... ip) {
        ServerListManager serverListMgr = new PortServerListManager(Arrays.asList(ip), port + "");
        return new PortDiamondEnv(serverListMgr);
    }

    private PortDiamondEnv(ServerListManager serverListMgr) {
        super(serverListMgr);
    }
}
