/*
 * Receives configuration pushes for the skip-tables key, overwrites ResourceExecutor.skipTables
 * with the new value, and logs the change.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.config.ITxcManagerListener;

import java.util.concurrent.Executor;

/**
 * 动态规则变更事件监听
 */
final class SkipTableListener implements ITxcManagerListener {

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String tables) {
        ResourceExecutor.skipTables = tables;
        ResourceExecutor.LOGGER.info(String.format("Skip table change to: %s", tables));
    }
}
