package com.taobao.txc.parser.hint;

import com.taobao.txc.common.util.text.StringHelper;

public class TxcRuleHint {
	/**
	 * The quotes are part of these values, matching how they appear inside the rule text.
	 */
	public static String LEVEL_KEY = "'level'";
	public static String READ_UNCOMMITTED = "'readuncommited'";
	public static String READ_COMMITTED = "'readcommited'";

	public static String getTxcRule(String sql) {
		// Lowercasing lets the marker match any case, but the returned rule text is lowercase too.
		String sqlLower = sql.toLowerCase();
		String ruleString = StringHelper.extractBetween(sqlLower, "/*+txcrule(", ")*/");
		return ruleString;
	}
}
