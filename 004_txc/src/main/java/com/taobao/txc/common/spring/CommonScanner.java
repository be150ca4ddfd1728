/*
 * Abstract Spring auto-proxy creator that listens for application events; each constructor call
 * replaces the shared static CommonClient with a new instance.
 */
package com.taobao.txc.common.spring;

import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.context.ApplicationListener;

public abstract class CommonScanner extends AbstractAutoProxyCreator implements ApplicationListener {

	private static CommonClient commonClient;
	
	protected CommonScanner() {
		super();
		commonClient = new CommonClient();
	}

}
