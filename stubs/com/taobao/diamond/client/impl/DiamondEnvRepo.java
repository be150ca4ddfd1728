/*
 * STUB: stands in for com.taobao.diamond.client.impl.DiamondEnvRepo of the Taobao Diamond config
 * client (no public Maven artifact). Holds the default environment; like every DiamondEnv of the
 * stand-in it reads the local directory of LocalConfigStore.
 */
package com.taobao.diamond.client.impl;

public class DiamondEnvRepo {

    public static final DiamondEnv defaultEnv = new DiamondEnv(new ServerListManager());

    private DiamondEnvRepo() {
    }
}
