/*
 * Joins an incoming request to the global transaction named in its TXC_XID header and leaves it
 * when the request completes. preHandle binds that xid and the BEGIN_COUNT and COMMIT_COUNT values
 * into TxcContext, and afterCompletion unbinds them, so the two calls bracket the handler.
 */
package com.taobao.txc.client.springcloud.web;

import com.taobao.txc.common.TxcContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class TxcHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(TxcHandlerInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String xid = TxcContext.getCurrentXid();
        String rpcXid = request.getHeader("TXC_XID");
        String beginCountStr = request.getHeader("BEGIN_COUNT");
        String commitCountStr = request.getHeader("COMMIT_COUNT");
        int beginCount = 0;
        int commitCount = 0;
        // A missing or empty counter header counts as 0; a non-numeric one makes parseInt throw
        // NumberFormatException before anything is bound.
        if(StringUtils.isNotEmpty(beginCountStr)){
            beginCount = Integer.parseInt(beginCountStr);
        }
        if(StringUtils.isNotEmpty(commitCountStr)){
            commitCount = Integer.parseInt(commitCountStr);
        }
        if (log.isDebugEnabled()) {
            log.debug("xid in TxcContext {} xid in TxcContext {}", xid, rpcXid);
        }
        // An xid already in the context wins and the headers are ignored; only an empty context
        // takes the caller's xid and counters.
        if (xid == null && rpcXid != null) {
            TxcContext.bind(rpcXid,null);
            TxcContext.setBegin(beginCount);
            TxcContext.setCommitCount(commitCount);
            if (log.isDebugEnabled()) {
                log.debug("bind {} to TxcContext", rpcXid);
            }
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
        String unbindXid = TxcContext.getCurrentXid();
        String rpcXid = request.getHeader("TXC_XID");
        if (StringUtils.isNotEmpty(unbindXid)) {
            // The context is cleared only when it holds the xid the request brought; a different
            // xid, or a local xid with no header, is logged and stays bound.
            if (!unbindXid.equals(rpcXid)) {
                log.error("xid has changed, please check!");
                return;
            }
            TxcContext.unbind();
            TxcContext.clearReenterCounter();
        }
    }
}
