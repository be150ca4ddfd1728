/*
 * STUB: stands in for com.taobao.diamond.client.Diamond of the Taobao Diamond config client (no
 * public Maven artifact). Static access to the default environment, which reads local files (see
 * com.taobao.diamond.client.impl.LocalConfigStore).
 */
package com.taobao.diamond.client;

import com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.taobao.diamond.manager.ManagerListener;

import java.io.IOException;
import java.util.Arrays;

public class Diamond {

    private Diamond() {
    }

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return DiamondEnvRepo.defaultEnv.getConfig(dataId, group, timeoutMs);
    }

    public static boolean publishSingle(String dataId, String group, String content) {
        return DiamondEnvRepo.defaultEnv.publishSingle(dataId, group, content);
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        DiamondEnvRepo.defaultEnv.addListeners(dataId, group, Arrays.asList(listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        DiamondEnvRepo.defaultEnv.removeListener(dataId, group, listener);
    }
}
