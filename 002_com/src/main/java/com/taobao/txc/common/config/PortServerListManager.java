/*
 * Fixed server list that answers the same port string for every host, whatever ip is passed to
 * getPortByIp.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.ServerListManager;

import java.util.List;

public class PortServerListManager extends ServerListManager {
    private String port;

    public PortServerListManager(List<String> fixed, String port) {
        super(fixed);
        this.port = port;
    }

    public String getPortByIp(String ip) {
        return port;
    }
}
