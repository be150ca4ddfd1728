/*
 * STUB: stands in for com.taobao.diamond.domain.ConfigInfo of the Taobao Diamond config client
 * (no public Maven artifact). One stored configuration: dataId, group and content.
 */
package com.taobao.diamond.domain;

import java.io.Serializable;

public class ConfigInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataId;
    private String group;
    private String content;

    public ConfigInfo(String dataId, String group, String content) {
        this.dataId = dataId;
        this.group = group;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ConfigInfo[dataId=" + dataId + ", group=" + group + ", content=" + content + "]";
    }
}
