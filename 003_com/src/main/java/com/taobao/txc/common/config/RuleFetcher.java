/*
 * Cache loader for RuleConfig: it reads one dataId from TXC_GROUP with a six-second timeout and
 * parses the text into a map. A null config gives an empty map. Blank lines are skipped, every
 * other line splits at its first '=', and a later duplicate key overwrites an earlier one. A line
 * whose '=' is missing or comes first aborts the whole load with TxcRuleError.
 */
package com.taobao.txc.common.config;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

class RuleFetcher implements Callable {
    final String dataId;
    final RuleConfig owner;

    RuleFetcher(RuleConfig owner, String dataId) {
        this.owner = owner;
        this.dataId = dataId;
    }

    public ConcurrentHashMap<String, String> fetchRules() throws IOException {
        long diamondAsynTimeout = 6 * 1000;
        String cfg = AbstractDiamond.getInstance().getConfigTimeout(dataId, "TXC_GROUP",
                diamondAsynTimeout);
        ConcurrentHashMap<String, String> rv = new ConcurrentHashMap<>();
        if (cfg == null)
            return rv;
        StringTokenizer lines = new StringTokenizer(cfg, "\r\n");
        while (lines.hasMoreElements()) {
            String line = lines.nextToken();
            if (line == null || line.trim().length() == 0)
                continue;
            int s = line.indexOf('=');
            if (s <= 0)
                throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);

            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            String key = line.substring(0, s);
            String value = line.substring(s + 1);
            rv.put(key, value);
        }
        return rv;
    }

    @Override
    public Object call() throws IOException {
        return fetchRules();
    }
}
