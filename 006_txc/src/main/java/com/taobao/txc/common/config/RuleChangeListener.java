/*
 * Forwards a changed rules text to the per-rule listeners registered in a RuleRepository, one
 * name=value line at a time.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.util.StringTokenizer;

class RuleChangeListener implements ConfigListener {
    final RuleRepository repo;

    RuleChangeListener(RuleRepository repo) {
        this.repo = repo;
    }

    @Override
    public void onRuleValue(String rules) {
        // A null text is passed on as null to every registered listener.
        if (rules == null) {
            for (String name : this.repo.listeners.keySet()) {
                this.repo.listeners.get(name).onRuleValue(null);
            }
            return;
        }
        StringTokenizer st = new StringTokenizer(rules, "\r\n");
        while (st.hasMoreElements()) {
            String line = st.nextToken();
            // Split at the first '=', so "b=x=y" delivers "x=y" to the listener of b. A line
            // without '=' or starting with it aborts the rest of the update with TxcRuleError;
            // earlier lines have already been delivered by then.
            int pos = line.indexOf('=');
            if (pos <= 0) {
                throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
            }
            String name = line.substring(0, pos);
            String value = line.substring(pos + 1);

            // Names with no registered listener are ignored.
            if (name != null && this.repo.listeners.containsKey(name)) {
                this.repo.listeners.get(name).onRuleValue(value);
            }
        }
    }
}
