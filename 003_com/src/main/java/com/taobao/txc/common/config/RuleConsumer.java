/*
 * Callback for new rule text, or null, which RuleChangeListener treats as the config being gone.
 */
package com.taobao.txc.common.config;

public interface RuleConsumer {
    void onRulesChanged(String rules);
}
