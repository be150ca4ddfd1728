/*
 * Copies the calling thread's transaction id and its begin and commit counters from TxcContext
 * into headers on outgoing Feign requests, so that the called service can join the same
 * transaction.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.util.StringUtils;

public class FeignRequestInterceptor implements RequestInterceptor {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    @Override
    public void apply(RequestTemplate template) {
        String xid = TxcContext.getCurrentXid();
        int beginCount = TxcContext.getBeginCount();
        int commitCount = TxcContext.getCommitCount();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("xid: " + xid + " beginCount: " + beginCount + " commitCount: " + commitCount);
        }
        // With no current xid (null or empty), no headers are added and the request goes out
        // unchanged.
        if (!StringUtils.isEmpty(xid)) {
            template.header("TXC_XID", xid);
            template.header("BEGIN_COUNT", String.valueOf(beginCount));
            template.header("COMMIT_COUNT", String.valueOf(commitCount));
        }
    }
}
