/*
 * Holds one row as a list of fields. The fields array is the form that goes to JSON, and the list
 * is the form code works with.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class TxcLine {
    @JSONField(serialize = false)
    private List<TxcField> fieldsList = new ArrayList<TxcField>();
    /**
     * The serialized copy of fieldsList. It is filled by TxcRuntimeContext.encode and read back by
     * decode.
     */
    public TxcField[] fields;
    @JSONField(serialize = false)
    private TxcTableMeta tableMeta;

    public void setTableMeta(TxcTableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    public List<TxcField> getFieldsList() {
        return fieldsList;
    }

    /**
     * Replaces the list reference itself; the passed list is not copied.
     */
    public void setFields(List<TxcField> fields) {
        this.fieldsList = fields;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TxcField f : fieldsList) {
            sb.append(f.toString()).append(";");
        }
        return sb.toString();
    }

}
