/*
 * STUB: stands in for com.taobao.diamond.client.impl.ServerListManager of the Taobao Diamond
 * config client (no public Maven artifact). Holds the server addresses a DiamondEnv names; the
 * stand-in never connects to them (see LocalConfigStore), they only label the environment.
 */
package com.taobao.diamond.client.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerListManager {

    public static final String DEFAULT_PORT = "8080";

    /** port used for every server unless a subclass answers otherwise in getPortByIp */
    protected String serverPort = DEFAULT_PORT;

    protected final List<String> serverIps;

    public ServerListManager() {
        this(Collections.<String>emptyList());
    }

    public ServerListManager(List<String> fixed) {
        List<String> ips = new ArrayList<String>();
        if (fixed != null) {
            for (String ip : fixed) {
                if (ip != null && !ip.trim().isEmpty()) {
                    ips.add(ip.trim());
                }
            }
        }
        this.serverIps = Collections.unmodifiableList(ips);
    }

    public String getPortByIp(String ip) {
        return serverPort;
    }

    /**
     * "ip:port" for each server.
     */
    public List<String> getServerUrls() {
        List<String> urls = new ArrayList<String>();
        for (String ip : serverIps) {
            urls.add(ip + ":" + getPortByIp(ip));
        }
        return urls;
    }

    @Override
    public String toString() {
        return "ServerListManager" + getServerUrls();
    }
}
