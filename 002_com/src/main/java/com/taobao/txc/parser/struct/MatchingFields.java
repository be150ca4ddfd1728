/*
 * Collects, from each row of the owning table, the first field whose name equals the given name,
 * ignoring case. Rows with no such field add nothing.
 */
package com.taobao.txc.parser.struct;

import java.util.ArrayList;

class MatchingFields extends ArrayList<TxcField> {
    final TxcTable owner;
    MatchingFields(TxcTable table, String tblName){
        super();
        this.owner = table;
        for (TxcLine line : this.owner.getLinesList()) {
            // 每行只取第一个名称匹配的字段
            for(TxcField field : line.getFieldsList()){
                if(field.getName().equalsIgnoreCase(tblName)){
                    this.add(field);
                    break;
                }
            }
        }
    }
}
