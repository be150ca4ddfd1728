/*
 * Singleton entry point that turns ConfigLookup's string settings into typed values.
 */
package com.taobao.txc.common.config;

import com.taobao.middleware.logger.Level;
import com.taobao.txc.common.TxcIsolation;

import org.apache.commons.lang.StringUtils;

public class TxcConfig extends ConfigLookup {

    private static final TxcConfig INSTANCE = new TxcConfig();

    private TxcConfig() {
    }

    public static TxcConfig getInstance() {
        return INSTANCE;
    }

    public TxcIsolation getIsolationLevel(String appName) {
        TxcIsolation value = TxcIsolation.READ_UNCOMMITED;
        String strLevel = getRuleValue(appName, "isolation");
        // Only an all-digit value is parsed, so "2" becomes TxcIsolation.valueOf(2); anything
        // else, including a missing rule, keeps READ_UNCOMMITED.
        if (StringUtils.isNotEmpty(strLevel) && StringUtils.isNumeric(strLevel)) {
            value = TxcIsolation.valueOf(Integer.parseInt(strLevel));
        }
        return value;
    }

    public Level getLogLevel() {
        String strLevel = getValue("txc.log.level");
        if (StringUtils.isEmpty(strLevel)) {
            return Level.INFO;
        }

        // Only DEBUG, in any letter case, changes the level. Other values such as WARN give INFO,
        // as does an unset property.
        if (strLevel.equalsIgnoreCase("DEBUG")) {
            return Level.DEBUG;
        }
        return Level.INFO;
    }
}
