/*
 * Keeps context user data in a per-thread map held by one static ContextMapThreadLocal, so each
 * thread sees only its own entries, and the map is created on first access. Values are cast to
 * String on return.
 */
package com.taobao.txc.common.context;

import com.taobao.txc.common.util.serviceloader.LoadLevel;

import java.util.Map;

@LoadLevel(name = "TxcContextOperateByThreadLocal",order = 1)
public class TxcContextOperateByThreadLocal implements ITxcContextOperate {
	private static final ThreadLocal<Map<Object, Object>> contextHolder = new ContextMapThreadLocal();

	@Override
	public String getUserData(String key) {
		return (String) getContextMap().get(key);
	}

	@Override
	public String putUserData(String key, String value) {
		return (String) getContextMap().put(key, value);
	}

	@Override
	public String removeUserData(String key) {
		return (String) getContextMap().remove(key);
	}
	
	/**
	 * Returns the live map of the calling thread, so changes made through it show up in later
	 * getUserData calls on that thread.
	 */
	public static Map<Object, Object> getContextMap() {
		return contextHolder.get();
	}
}
