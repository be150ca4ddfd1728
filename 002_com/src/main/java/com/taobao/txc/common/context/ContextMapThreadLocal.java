/*
 * A ThreadLocal that gives each thread its own new ContextMap, owned by this ThreadLocal, on first
 * access.
 */
package com.taobao.txc.common.context;

import java.util.Map;

class ContextMapThreadLocal extends ThreadLocal {
	protected Map<Object, Object> newContextMap() {
		return new ContextMap(this);
	}

	@Override
	protected Object initialValue() {
		return newContextMap();
	}
}
