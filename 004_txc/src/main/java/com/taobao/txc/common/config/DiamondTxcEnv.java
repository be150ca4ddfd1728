/*
 * Builds a client environment for explicit hosts and one port by handing both to
 * TxcServerListManager; the private constructor makes create the only entry point.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.client.impl.ServerListManager;

import java.util.Arrays;

public class DiamondTxcEnv extends DiamondEnv {
    public static DiamondEnv create(int port, String... serverIps) {
        TxcServerListManager txcServerListManager = new TxcServerListManager(Arrays.asList(serverIps), ""+port);
        return new DiamondTxcEnv(txcServerListManager);
    }

    private DiamondTxcEnv(ServerListManager serverListManager) {
        super(serverListManager);
    }
}
