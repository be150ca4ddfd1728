package com.taobao.txc.parser.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.string.TxcString;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TddlHint {

	public static String getTddlHint(String sql) {
		return TxcString.getBetween(sql, "/*+TDDL(", ")*/");
	}

	public static String removeTddlHint(String sql) {
		String hint = getTddlHint(sql);
		if (hint == null || hint.isEmpty()) {
			return sql;
		}
		return TxcString.removeBetweenWithSplitor(sql, "/*+TDDL(", ")*/")
				.trim();
	}

	/**
	 * Returns null when there is no hint. Every JSON value is stored as its toString form, keeping
	 * the key order of the parsed map.
	 */
	public static Map<String, String> getTddlHintMap(String sql) {
		String hint = getTddlHint(sql);
		if (hint == null || hint.isEmpty()) {
			return null;
		}
		Map<String, String> hintmap = new LinkedHashMap<String, String>();
		try {
			Map<String, Object> split = JSON.parseObject(hint, Map.class);
			Iterator<String> it = split.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object obj = split.get(key);
				hintmap.put(key, obj.toString());
			}
		} catch (Exception e) {
			// Any failure in the loop is reported as a hint parse error, including a null JSON
			// value, whose toString call throws.
			throw new TxcException(e, "hint parse error");
		}
		return hintmap;
	}

	public static String buildHintSql(Map<String, String> maps, String sql) {
		if (maps == null || maps.size() == 0) {
			return sql;
		}
		// The new hint always goes first, separated by one space, so a hint found anywhere in the
		// SQL ends up at its start.
		return buildTddlHint(maps) + " " + removeTddlHint(sql);
	}

	public static String buildTddlHint(Map<String, String> maps) {
		if (maps == null || maps.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/*+TDDL(");
		sb.append(JSON.toJSONString(maps, SerializerFeature.UseSingleQuotes));
		sb.append(")*/");

		return sb.toString();
	}

	public static String getTxcXid(String sql) {
		Map<String, String> maps = getTddlHintMap(sql);
		if (maps == null || maps.size() == 0) {
			return null;
		}

		String xid = "";
		try {
			xid = maps.get("TXC_XID");
			if (xid == null || xid.length() == 0) {
				return null;
			}
		} catch (Exception e) {
			throw new TxcException(e, "xid parse error");
		}
		return xid;
	}
	/**
	 * Keeps any other hint keys and overwrites an existing TXC_XID. A null xid is written as the
	 * text "null" by String.format.
	 */
	public static String addTxcXid(String xid, String sql) {
		//必须拿到一个非空的maps
		Map<String, String> maps = getTddlHintMap(sql);
		if (maps == null || maps.size() == 0) {
			maps = new LinkedHashMap<String, String>();
		}
		maps.put("TXC_XID", String.format("%s", xid));
		return buildHintSql(maps, sql);
	}

	public static String removeTxcXid(String sql) {
		Map<String, String> maps = getTddlHintMap(sql);
		if (maps == null || maps.size() == 0) {
			return sql;
		}
		maps.remove("TXC_XID");
		// If TXC_XID was the only key, the whole hint is removed rather than writing an empty one.
		if (maps.isEmpty()) {
			return removeTddlHint(sql);
		}
		return buildHintSql(maps, sql);
	}
}
