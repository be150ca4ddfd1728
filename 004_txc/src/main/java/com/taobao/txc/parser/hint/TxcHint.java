package com.taobao.txc.parser.hint;

/**
 * The TXC rule hint of a statement, e.g. "/*+txcrule({...})*&#47;" put before
 * the SQL. The hint text is read by TxcRuleHint; this adds the isolation test the executors make.
 */
public class TxcHint extends TxcRuleHint {

	/**
	 * True when the rule asks for read-committed isolation: {'level':'readcommited'}. A statement
	 * without a rule gives false.
	 */
	public static boolean isReadCommited(String sql) {
		if (sql == null) {
			return false;
		}
		String rule = getTxcRule(sql);
		if (rule == null) {
			return false;
		}
		// Both texts only have to appear somewhere in the rule. Their order and nesting are not
		// checked.
		return rule.contains(LEVEL_KEY) && rule.contains(READ_COMMITTED);
	}
}
