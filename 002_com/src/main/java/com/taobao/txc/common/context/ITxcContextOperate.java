package com.taobao.txc.common.context;

public interface ITxcContextOperate {
	/**
	 * Reads a value from the current context, or null when the key is absent.
	 */
	public String getUserData( String key );
	public String putUserData( String key, String value );
	public String removeUserData( String key );
}
