/*
 * Registers TxcHandlerInterceptor with Spring MVC for every request path, so each incoming call
 * can join a propagated transaction and leave it afterwards.
 */
package com.taobao.txc.client.springcloud.web;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class HandlerInterceptorConfiguration extends WebMvcConfigurerAdapter {
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new TxcHandlerInterceptor()).addPathPatterns("/**");
    }
}
