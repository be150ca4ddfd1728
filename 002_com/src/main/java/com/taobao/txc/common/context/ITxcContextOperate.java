package com.taobao.txc.common.context;

public interface ITxcContextOperate {
	/**
	 * Reads a value from the current context, or null when the key is absent.
	 */
	public String getUserData( String key );
	public String putUserData( String key, String value );
	public String removeUserData( String key );

	/**
	 * The whole context object of the current thread (the live map, or the tracing context).
	 */
	public Object getRpcContext();

	/**
	 * Whether this way of keeping the context works here, e.g. its backing library is present.
	 */
	public boolean isSucessed();
}
