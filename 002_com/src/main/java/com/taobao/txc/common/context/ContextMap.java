/*
 * A HashMap that also keeps a reference to the ThreadLocal that created it; put only delegates.
 */
package com.taobao.txc.common.context;

import java.util.HashMap;

class ContextMap extends HashMap<Object, Object> {
	final ContextMapThreadLocal owner;

	ContextMap(ContextMapThreadLocal owner) {
		this.owner = owner;
	}

	@Override
	public Object put(Object key, Object value) {
		return super.put(key, value);
	}
}
