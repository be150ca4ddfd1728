package com.taobao.txc.parser.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.text.StringHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * tddl解析器<BR>
 * 提供hint的解析提取。
 */
public class TddlHint {

	public static String getTddlHint(String sql) {
		String ruleString = StringHelper.extractBetween(sql, "/*+TDDL(", ")*/");
		return ruleString;
	}

	public static String removeTddlHint(String sql) {
		String tddlHint = getTddlHint(sql);
		// A missing or empty hint returns the SQL untouched, whitespace included, since trim only
		// runs after a removal.
		if (tddlHint == null||tddlHint.isEmpty() )
			return sql;
		sql = StringHelper.removeBetween(sql, "/*+TDDL(", ")*/");
		sql = sql.trim();
		return sql;
	}

	public static Map<String, String> getTddlHintMap(String sql) {
		String rule = getTddlHint(sql);
		if (rule == null||rule.isEmpty() ) {
			return null;
		}
		Map<String, String> tddlHintMap = new LinkedHashMap<String, String>();
		try {
			// Each value is stored through toString, so numbers become text, and the LinkedHashMap
			// keeps the order the parsed map iterates in; any parse failure surfaces as
			// TxcException.
			Map<String, Object> fullMap = JSON.parseObject(rule, Map.class);
			Set<String> keys = fullMap.keySet();
			for (String key : keys) {
				tddlHintMap.put(key, fullMap.get(key).toString());
			}
		} catch (Exception e) {
			throw new TxcException(e, "hint parse error");
		}
		return tddlHintMap;
	}

	public static String buildHintSql(Map<String, String> tddlHintMap, String noHintSql) {
		if (null==tddlHintMap || tddlHintMap.size()==0 )
			return noHintSql;

		StringBuilder sb =new StringBuilder();
		sb.append(buildTddlHint(tddlHintMap)).append(" ").append(removeTddlHint(noHintSql));
		return sb.toString(); 
	}

	public static String buildTddlHint(Map<String, String> map) {
		if (null==map || map.size()==0 )
			return "";

		StringBuilder sb =new StringBuilder();
		sb.append("/*+TDDL(");
		// UseSingleQuotes writes keys and values in single quotes, e.g. {'TXC_XID':'x1'}.
		sb.append(JSON.toJSONString(map, SerializerFeature.UseSingleQuotes));
		sb.append(")*/");
		return sb.toString(); 
	}

	public static String getTxcXid(String sql) {
		Map<String, String> tddlHintMap = getTddlHintMap(sql);
		if (null==tddlHintMap || tddlHintMap.size()==0 )
			return null;
		try {
			String xid = tddlHintMap.get("TXC_XID");
			// An empty XID counts as absent and yields null.
			if(xid!=null && xid.length()!=0){
				return xid;
			}
		} catch (Exception e) {
			throw new TxcException(e, "xid parse error");
		}
		return null;
	}

	public static String addTxcXid(String xid, String sql) {
		Map<String, String> tddlHintMap = getTddlHintMap(sql);
		if (null==tddlHintMap || tddlHintMap.size()==0 )
			tddlHintMap = new LinkedHashMap<String, String>();
		
		// Overwrites any existing TXC_XID and keeps the other keys; %s writes a null xid as the
		// text null.
		tddlHintMap.put("TXC_XID",String.format("%s", xid));
		return TddlHint.buildHintSql(tddlHintMap, sql);
	}

	public static String removeTxcXid(String sql) {
		Map<String, String> tddlHintMap = getTddlHintMap(sql);
		if (null==tddlHintMap || tddlHintMap.size()==0 )
			return sql;
		
		tddlHintMap.remove("TXC_XID");
		// The hint must be stripped here because buildHintSql, given an empty map, would return
		// the SQL with the old hint still in it.
		if (tddlHintMap.isEmpty())
			return removeTddlHint(sql);
		return TddlHint.buildHintSql(tddlHintMap, sql);
	}
}
