/*
 * Result status codes: OK is 1, SYSTEMERROR 0, LOGICERROR 2; getCode and getValue return the same
 * number.
 */
package com.taobao.txc.common.message;

public enum ResultCode {
	OK(1),SYSTEMERROR(0),LOGICERROR(2);
	private int code = 0;
	ResultCode(int code){
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public int getValue() {
		return code;
	}
}
