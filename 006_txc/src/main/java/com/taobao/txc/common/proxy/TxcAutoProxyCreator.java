/*
 * Abstract Spring auto-proxy creator that also listens for application events; each construction
 * replaces the one static CommonClient shared by all instances.
 */
package com.taobao.txc.common.proxy;

import com.taobao.txc.common.spring.CommonClient;

import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.context.ApplicationListener;

public abstract class TxcAutoProxyCreator extends AbstractAutoProxyCreator implements ApplicationListener {

    private static CommonClient proxyHelper;

    protected TxcAutoProxyCreator() {
        proxyHelper = new CommonClient();
    }
}
