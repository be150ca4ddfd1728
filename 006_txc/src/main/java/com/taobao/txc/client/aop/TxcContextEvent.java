/*
 * Application-context event type that carries the ApplicationContext as its source and adds
 * nothing else.
 */
package com.taobao.txc.client.aop;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class TxcContextEvent extends ApplicationContextEvent {

	public TxcContextEvent(ApplicationContext source) {
		super(source);

	}
}
