/*
 * STUB: stands in for com.taobao.diamond.client.impl.DiamondEnv of the Taobao Diamond config
 * client (no public Maven artifact). Only the members the TXC code calls. Configuration is read
 * from and written to local files, see LocalConfigStore for the directory
 * (-Ddiamond.local.dir, default ${user.home}/.txc/diamond) and the file naming
 * (<dir>/<group>/<dataId>). The server list only names the environment; nothing is contacted.
 */
package com.taobao.diamond.client.impl;

import com.taobao.diamond.manager.ManagerListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class DiamondEnv {

    protected final ServerListManager serverListManager;

    public DiamondEnv(String[] serverIps) {
        this(new ServerListManager(serverIps == null ? null : Arrays.asList(serverIps)));
    }

    public DiamondEnv(ServerListManager serverListManager) {
        this.serverListManager = serverListManager == null ? new ServerListManager() : serverListManager;
    }

    /**
     * Content of dataId/group or null when there is none; timeoutMs is not needed for a local read.
     */
    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return ClientWorker.getServerConfig(this, dataId, group, timeoutMs);
    }

    public boolean publishSingle(String dataId, String group, String content) {
        return LocalConfigStore.getInstance().write(dataId, group, content);
    }

    public boolean publishAggr(String dataId, String group, String datumId, String content) {
        return LocalConfigStore.getInstance().writeDatum(dataId, group, datumId, content);
    }

    public boolean remove(String dataId, String group) {
        return LocalConfigStore.getInstance().delete(dataId, group);
    }

    public boolean removeAggr(String dataId, String group, String datumId) {
        return LocalConfigStore.getInstance().deleteDatum(dataId, group, datumId);
    }

    public void addListeners(String dataId, String group, List<? extends ManagerListener> listeners) {
        if (listeners == null) {
            return;
        }
        for (ManagerListener listener : listeners) {
            LocalConfigStore.getInstance().addListener(dataId, group, listener);
        }
    }

    public void removeListener(String dataId, String group, ManagerListener listener) {
        LocalConfigStore.getInstance().removeListener(dataId, group, listener);
    }

    @Override
    public String toString() {
        return "DiamondEnv" + serverListManager.getServerUrls() + "@" + LocalConfigStore.baseDir();
    }
}
