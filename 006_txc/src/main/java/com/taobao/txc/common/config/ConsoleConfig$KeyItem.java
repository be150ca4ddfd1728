/*
 * Key for a config entry, identified by group and dataId and carrying an optional version that
 * plays no part in equality; equals compares only hash codes built from group, ',' and dataId.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.annotation.JSONType;

import org.apache.commons.lang.builder.HashCodeBuilder;

@JSONType
class KeyItem {
    public String group;
    public String dataId;
    public String version;

    public KeyItem(String g, String d) {
        group = g;
        dataId = d;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(group).append(',').append(dataId);
        return hcb.toHashCode();
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        return (hashCode() == obj.hashCode());
    }

    public String toString(){
        return String.format("%s:%s", group,dataId);
    }
}
