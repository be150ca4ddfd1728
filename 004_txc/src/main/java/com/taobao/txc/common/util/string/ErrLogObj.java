/*
 * Fields of one error log record, rendered as JSON by fastjson in the key order given by the
 * JSONType annotation.
 */
package com.taobao.txc.common.util.string;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"type", "vgroup", "appname", "instance", "caller", "errorCode", "trw", "content"})
public class ErrLogObj {
	public String type;
	public String caller;
	public String errorCode;
	public Throwable trw;
	public String content;
	
	public String toJsonStr() {
		return JSON.toJSONString(this);
	}
}
