/*
 * Copies the current global transaction id and its begin and commit counters into headers of
 * outgoing RestTemplate requests, so the called service can join the same transaction;
 * TxcHandlerInterceptor reads these three header names there.
 */
package com.taobao.txc.client.springcloud.rest;

import com.taobao.txc.common.TxcContext;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.StringUtils;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor{
    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        HttpRequestWrapper requestWrapper = new HttpRequestWrapper(httpRequest);
        String xid = TxcContext.getCurrentXid();
        int beginCount = TxcContext.getBeginCount();
        int commitCount = TxcContext.getCommitCount();
        // Headers are added only inside a transaction; with a null or empty xid the request goes
        // out unchanged, though the counters were still read.
        if(!StringUtils.isEmpty(xid)){
            requestWrapper.getHeaders().add("TXC_XID", xid);
            requestWrapper.getHeaders().add("BEGIN_COUNT", String.valueOf(beginCount));
            requestWrapper.getHeaders().add("COMMIT_COUNT", String.valueOf(commitCount));
        }
        // The wrapper is executed instead of the original request so that the added headers are
        // the ones sent.
        return clientHttpRequestExecution.execute(requestWrapper,bytes);
    }
}
