/*
 * Holds one diagnostic entry in public fields and renders it as JSON through fastjson, with
 * property order steered by the JSONType annotation.
 */
package com.taobao.txc.common.util.text;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = { "type", "vgroup", "appname", "instance", "caller", "errorCode", "trw", "content" })
public class DiagnosticRecord
{

    public String type;
    public String vgroup;
    public String appName;
    public Throwable    throwable;
    public String content;

    public String toJson()
    {
        return JSON.toJSONString(this);
    }
}
