package com.taobao.txc.common.util;

/**
 * enum describing which stream to connect to.
 */
public enum StreamType {
    /**
     * input stream (stdout of native process)
     */
    INPUT_STREAM,

    /**
     * error stream (stderr of native process)
     */
    ERROR_STREAM
}
