package com.taobao.txc.common.config;

/**
 * Callback told the value of one rule key when it is first read and each time it changes; the
 * value is null when the rules were removed.
 */
public interface IConfigCallback {

    /**
     * A null value means the rules were removed, so check for null before parsing.
     */
    void callback(String content);
}
