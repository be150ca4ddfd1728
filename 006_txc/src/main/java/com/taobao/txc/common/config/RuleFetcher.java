/*
 * Loads one rules dataId from the active config service and parses it into a map of rule name to
 * value; RuleRepository hands it to its cache as the loader for a missing key.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

class RuleFetcher implements Callable {
    final String dataId;
    final RuleRepository repo;

    RuleFetcher(RuleRepository repo, String dataId) {
        this.repo = repo;
        this.dataId = dataId;
    }

    public ConcurrentHashMap<String, String> fetchRules() throws IOException {
        // Fixed group TXC_GROUP and a 6000 ms timeout; an IOException propagates to the cache
        // caller.
        String rules = BaseConfigService.getInstance().getConfigWithTimeout(dataId, "TXC_GROUP", 6000L);
        ConcurrentHashMap<String, String> result = new ConcurrentHashMap< String, String>();
        // Missing config gives an empty map, which the cache then keeps like any other loaded
        // result.
        if (rules == null) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(rules, "\r\n");

        while (st.hasMoreElements()) {
            String line = st.nextToken();

            //ignore empty line, include '\r','\r\n'
            if (line == null || line.trim().length() == 0) {
                continue;
            }

            // Split at the first '=': "a=1=2" maps a to "1=2". A later line with the same name
            // overwrites the earlier value.
            int pos = line.indexOf('=');
            if (pos <= 0) {
                throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
            }

            String name = line.substring(0, pos);
            String value = line.substring(pos + 1);

            result.put(name, value);
        }

        return result;
    }

    @Override
    public Object call() throws IOException {
        return fetchRules();
    }
}
