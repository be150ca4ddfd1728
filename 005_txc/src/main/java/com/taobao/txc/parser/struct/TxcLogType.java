/*
 * Lists the kinds of log record, each with a fixed numeric code from getCode; the codes are not
 * contiguous.
 */
package com.taobao.txc.parser.struct;

public enum TxcLogType {
	COMMON_LOG(0),   // 常规日志
	ERROR_LOG(1),    // 报错日志
	DELETED_LOG(2),
	RT_JOURNEL(3),
	TABLE_MATA(9001);//表信息


    private int code;
    TxcLogType(int code) { 
        this.code = code;
    }
 
    public int getCode() {
        return code;
    }
}
