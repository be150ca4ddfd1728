/*
 * Sends a group's config changes to the callbacks in its RuleConfig's listeners map. A null config
 * goes as null to every callback. Otherwise each key=value line whose key has a callback delivers
 * its value, and other keys are ignored. A line whose '=' is missing or comes first throws
 * TxcRuleError and stops the remaining lines.
 */
package com.taobao.txc.common.config;

import java.util.StringTokenizer;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

class RuleListener implements RuleConsumer {
    final RuleConfig owner;

    RuleListener(RuleConfig owner) {
        this.owner = owner;
    }

    @Override
    public void onRulesChanged(String info) {
        if (info == null) {
            for (String dataId : owner.listeners.keySet()) {
                owner.listeners.get(dataId).onRulesChanged(null);
            }
        } else {
            StringTokenizer lines = new StringTokenizer(info, "\r\n");

            while (lines.hasMoreElements()) {
                String line = lines.nextToken();
                int s = line.indexOf('=');
                if (s <= 0)
                    throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);

                String key = line.substring(0, s);
                String value = line.substring(s + 1);
                if (key != null && owner.listeners.containsKey(key)) {
                    owner.listeners.get(key).onRulesChanged(value);
                }
            }
        }
    }

}
