/*
 * A Diamond ServerListManager built from a fixed server list that reports the same configured port
 * for every server address.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.ServerListManager;

import java.util.List;

public class TxcServerListManager extends ServerListManager {
    private String fixed_port;

    public TxcServerListManager(final List<String> fixed, String fixed_port) {
        super(fixed);
        this.fixed_port = fixed_port;
    }

    public String getPortByIp(String ip) {
        return this.fixed_port;
    }
}
