/*
 * Enumerates configuration sources, each with a lowercase value except AUTO, which has none.
 */
package com.taobao.txc.common.util.text;

import org.apache.commons.lang.StringUtils;

public enum  ConfigSource {
    DIAMOND("diamond"),
    MOCK("mock"),
    MANAGER("manager"),
    AUTO(null);
    private String value;

    private ConfigSource(String value){
        this.value = value;
    }

    /**
     * Matches constant names ignoring case, not values: "auto" gives AUTO, and null or unknown
     * names give null.
     */
    public static ConfigSource fromName(String name){
        for (ConfigSource cs : ConfigSource.values()){
            if (StringUtils.equalsIgnoreCase(cs.name(), name)){
                return cs;
            }
        }
        return null;
    }
}
