/*
 * Listener that AbstractDiamond.subscribe registers for one dataId/group key, passing every
 * config, null included, to its RuleConsumer. A null config also unregisters this listener and
 * frees its key in pendingKeys, so a later subscribe for the same pair registers again.
 */
package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

final class RuleChangeListener implements ConfigListener {
    final RuleConsumer consumer;
    final String dataId;
    final String group;
    final String cacheKey;

    RuleChangeListener(RuleConsumer callback, String dataId, String group, String cacheKey) {
        this.consumer = callback;
        this.dataId = dataId;
        this.group = group;
        this.cacheKey = cacheKey;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfig(String config) {
        if (config == null) {
            consumer.onRulesChanged(config);
            AbstractDiamond.getInstance().removeListener(dataId, group, this);
            AbstractDiamond.pendingKeys.remove(cacheKey);
        } else {
            consumer.onRulesChanged(config);
        }
    }
}
