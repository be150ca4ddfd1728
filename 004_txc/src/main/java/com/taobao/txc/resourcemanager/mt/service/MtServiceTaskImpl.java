package com.taobao.txc.resourcemanager.mt.service;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

public class MtServiceTaskImpl implements MtServiceTask {
    private static final LoggerWrap logger = LoggerInit.logger;
    private static MtServiceTask instance = null;
    /**
     * Holds the full transaction id per thread, so tasks running on different threads never see
     * each other's value.
     */
    private transient static final ThreadLocal<String> threadLocalFullXid = new ThreadLocal<String>();
    private transient static final ThreadLocal<Object> threadLocalTaskPara = new ThreadLocal<Object>();

    public static ThreadLocal<String> getThreadlocalfullxid() {
        return threadLocalFullXid;
    }
}
