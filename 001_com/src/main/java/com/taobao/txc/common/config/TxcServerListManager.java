/*
 * Extends ServerListManager so every IP resolves to one fixed port, either the inherited
 * serverPort captured at construction or one passed in explicitly.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.client.impl.ServerListManager;

import java.util.List;

public class TxcServerListManager extends ServerListManager {
	private String fixed_port;
	public TxcServerListManager(List<String> fixed) {
		super(fixed) ;
		fixed_port = serverPort;
	}
	
	public TxcServerListManager(List<String> fixed, String fixed_port) {
		super(fixed) ;
		this.fixed_port = fixed_port;
	}
	
	public String getPortByIp(String ip) {
			return fixed_port;
	}
}
