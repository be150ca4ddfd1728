/*
 * STUB: stands in for com.taobao.diamond.client.impl.ClientWorker of the Taobao Diamond config
 * client (no public Maven artifact). The TXC code reaches its non-public static
 * getServerConfig(DiamondEnv, String, String, long) by reflection to read a config straight from
 * the store; here the store is the local directory of LocalConfigStore.
 */
package com.taobao.diamond.client.impl;

import java.io.IOException;

public class ClientWorker {

    private ClientWorker() {
    }

    /**
     * Reads dataId/group for env from the store; null when it does not exist.
     */
    static String getServerConfig(DiamondEnv env, String dataId, String group, long readTimeoutMs) throws IOException {
        return LocalConfigStore.getInstance().read(dataId, group);
    }
}
