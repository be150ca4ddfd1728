/*
 * Receives the transaction headers sent by the outbound interceptors and binds them to TxcContext
 * before the controller runs. After the request completes, it unbinds them. The class is both the
 * MVC configurer that registers the interceptor for every path and the interceptor itself.
 * preHandle and afterCompletion share state only through TxcContext, and afterCompletion clears
 * only an xid that matches the request's header.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class TxcInboundHandler extends WebMvcConfigurerAdapter implements HandlerInterceptor {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        LOGGER.info("Registry TxcHandlerInterceptor ... ");
        // A fresh instance, not this configuration bean, is registered as the interceptor; it
        // holds no fields of its own.
        registry.addInterceptor(new TxcInboundHandler()).addPathPatterns("/**");
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String xid = TxcContext.getCurrentXid();
        String rpcXid = request.getHeader("TXC_XID");
        String beginCountStr = request.getHeader("BEGIN_COUNT");
        String commitCountStr = request.getHeader("COMMIT_COUNT");
        int beginCount = 0;
        int commitCount = 0;
        // A missing or empty header leaves the count at 0; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException before anything is bound.
        if (!isEmpty(beginCountStr)) {
            beginCount = Integer.parseInt(beginCountStr);
        }
        if (!isEmpty(commitCountStr)) {
            commitCount = Integer.parseInt(commitCountStr);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("xid in TxcContext {} xid in TxcContext {}", new Object[]{xid, rpcXid});
        }
        // An xid already in TxcContext wins: the header is bound only when there is none. For
        // example, a current xid of null with a header of "abc" binds "abc" with the counters that
        // were sent.
        if (xid == null && rpcXid != null) {
            TxcContext.bind(rpcXid, null);
            TxcContext.setBegin(beginCount);
            TxcContext.setCommitCount(commitCount);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("bind {} to TxcContext", new Object[]{rpcXid});
            }
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
        String unbindXid = TxcContext.getCurrentXid();
        String rpcXid = request.getHeader("TXC_XID");
        if (!isEmpty(unbindXid)) {
            // Unbinding happens only when the current xid still equals the header. If the context
            // had its own xid, or the xid changed during the call, an error is logged and the xid
            // is left bound.
            if (!unbindXid.equals(rpcXid)) {
                LOGGER.error("Unknown", "xid has changed, please check!");
            } else {
                TxcContext.unbind();
                TxcContext.clearReenterCounter();
            }
        }
    }
}
