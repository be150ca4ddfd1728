/*
 * Holds one named, typed column value. setValue stores Date values, subclasses included, as
 * fastjson JSON strings and all other values unchanged, and isKey matches the name against a key
 * column ignoring case.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.JSON;

import java.util.Date;

public class TxcField {
	public String name;

	public int type;

	public Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = jsonObjectSerialize(value);
	}

	public static Object jsonObjectSerialize(Object p) {
		if (p == null) {
			return null;
		}
		if (Date.class.isAssignableFrom(p.getClass())) {
			return JSON.toJSONString(p);
		} else {
			return p;
		}
	}

	public boolean nameEqualsIgnoreCase(String key) {
		return name.equalsIgnoreCase(key);
	}

	/**
	 * True when this is the field of the key column pkName (case ignored).
	 */
	public boolean isKey(String pkName) {
		// A null pkName gives false before the name is compared.
		return pkName != null && nameEqualsIgnoreCase(pkName);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		// Renders as [name,value], e.g. [id,1].
		builder.append(this.name).append(",").append(this.value).append("]");
		return builder.toString();
	}
}
