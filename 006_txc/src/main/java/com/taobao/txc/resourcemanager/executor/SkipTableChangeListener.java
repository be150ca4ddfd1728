/*
 * On each change to the skip-tables setting, replaces TxcStatementExecutor.skipTables with the new
 * value as received and logs it.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.config.ConfigListener2;

import java.util.concurrent.Executor;

final class SkipTableChangeListener implements ConfigListener2 {

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String skip) {
        TxcStatementExecutor.skipTables = skip;
        TxcStatementExecutor.logger.info(String.format("Skip table change to: %s", skip));
    }
}
