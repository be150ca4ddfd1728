/*
 * Holds one row as TxcField entries, both in the public fields array and in fieldList; lineParser
 * and fieldList are marked not to serialize, so fastjson writes only fields.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.txc.parser.meta.NameSegment;

import java.util.ArrayList;
import java.util.List;

public class TxcLine {
	@JSONField(serialize = false)
	private NameSegment lineParser;
	public TxcField fields[];
	@JSONField(serialize = false)
	private List<TxcField> fieldList= new ArrayList<TxcField>();

    public void setLineParser(NameSegment lineParser) {
        this.lineParser = lineParser;
    }
    
    public List<TxcField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<TxcField> fieldList) {
		this.fieldList = fieldList;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Appends each field's [name,value] followed by a semicolon, e.g. [id,1];[name,a];.
		for (TxcField f : fields) {
			builder.append(f.toString()).append(";");
		}
		return builder.toString();
	}
}
