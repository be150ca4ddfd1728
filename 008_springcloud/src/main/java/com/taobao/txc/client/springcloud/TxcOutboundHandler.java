/*
 * Publishes the Feign and RestTemplate outbound interceptors as Spring beans and logs each
 * creation. Both interceptors copy the TxcContext transaction id and counters into headers of
 * outgoing HTTP calls.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TxcOutboundHandler {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    @Bean
    public FeignRequestInterceptor feignRequestInterceptor() {
        LOGGER.info("Init FeignRequestInterceptor ... ");
        return new FeignRequestInterceptor();
    }

    @Bean
    public RestTemplateInterceptor restTemplateInterceptor() {
        LOGGER.info("Init RestTemplateInterceptor ... ");
        return new RestTemplateInterceptor();
    }
}
