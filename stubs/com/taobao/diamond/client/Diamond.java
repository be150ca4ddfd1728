/*
 * STUB: stands in for com.taobao.diamond.client.Diamond of the Taobao Diamond config client (no
 * public Maven artifact). Static access to the default environment, which reads local files (see
 * com.taobao.diamond.client.impl.LocalConfigStore).
 */
package com.taobao.diamond.client;

import com.taobao.diamond.client.impl.DiamondEnvRepo;

import java.io.IOException;

public class Diamond {

    private Diamond() {
    }

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return DiamondEnvRepo.defaultEnv.getConfig(dataId, group, timeoutMs);
    }
}
