/*
 * Implements the context operations by passing each call straight to EagleEye's static user-data
 * and RPC-context methods. It is registered under LoadLevel order 2, while the thread-local
 * version uses order 1. isSucessed reports whether EagleEye can be used at all.
 */
package com.taobao.txc.common.context;

import com.taobao.eagleeye.EagleEye;
import com.taobao.txc.common.util.serviceloader.LoadLevel;

@LoadLevel(name = "TxcContextOperateByEagleeye",order = 2)
public class TxcContextOperateByEagleeye implements ITxcContextOperate{
	@Override
	public String getUserData(String key) {
		return EagleEye.getUserData(key);
	}

	@Override
	public String putUserData(String key, String value) {
		return EagleEye.putUserData(key, value);
	}

	@Override
	public String removeUserData(String key) {
		return EagleEye.removeUserData(key);
	}

	@Override
	public Object getRpcContext() {
		return EagleEye.getRpcContext();
	}

	/**
	 * True when the EagleEye class can be loaded.
	 */
	@Override
	public boolean isSucessed() {
		try {
			// Loading the class by name turns its absence into a false result instead of a failure
			// at first use; catching Throwable also covers linkage errors.
			Class.forName("com.taobao.eagleeye.EagleEye");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
