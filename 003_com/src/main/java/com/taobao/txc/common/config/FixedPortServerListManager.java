/*
 * Diamond server list manager that reports the one configured port for every server address,
 * whatever IP is asked about.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.ServerListManager;

import java.util.List;

public class FixedPortServerListManager extends ServerListManager {

    private String port;

    public FixedPortServerListManager(List<String> list, String port) {
        super(list);
        this.port = port;
    }

    @Override
    public String getPortByIp(String ip) {
        return this.port;
    }
}
