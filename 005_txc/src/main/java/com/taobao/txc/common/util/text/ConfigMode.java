/*
 * Enumerates configuration modes; parse maps a string to the constant whose name matches it
 * ignoring case.
 */
package com.taobao.txc.common.util.text;

import org.apache.commons.lang.StringUtils;

public enum ConfigMode
{
    DIAMOND("diamond"), MOCK("mock"), MANAGER("manager"), AUTO(null);

    private String value;

    private ConfigMode(String value)
    {
        this.value = value;
    }

    /**
     * Returns null for null or unmatched input; matching uses name(), so "auto" yields AUTO.
     */
    public static ConfigMode parse(String value)
    {
        for (ConfigMode mode : values())
        {
            if (StringUtils.equalsIgnoreCase(mode.name(), value)) return mode;
        }
        return null;
    }
}
