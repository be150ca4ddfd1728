package com.taobao.txc.common.util.string;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text holding several SQL statements separated by ';' into single statements, each
 * with the bound parameters of its own '?' placeholders. A ';' or '?' inside a quoted literal,
 * a quoted identifier or a comment does not count. Empty pieces (e.g. after a trailing ';') are
 * dropped.
 */
public class TStringUtil {

	/**
	 * One statement of a split text and the parameters of its placeholders, numbered again from
	 * the first placeholder of this statement.
	 */
	public static class SqlWithParams {
		public final String sql;
		public final ArrayList<Object>[] params;

		public SqlWithParams(String sql, ArrayList<Object>[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<SqlWithParams> splitMultiSqlWithParams(String sql, ArrayList<Object>[] params) {
		List<SqlWithParams> result = new ArrayList<SqlWithParams>();
		if (sql == null) {
			return result;
		}
		int paramIndex = 0;
		int start = 0;
		int placeholders = 0;
		int len = sql.length();
		int i = 0;
		// i runs one past the end. Position len is read as ';', so the last statement is flushed
		// even without a trailing ';'.
		while (i <= len) {
			char c = i < len ? sql.charAt(i) : ';';
			if (i < len && (c == '\'' || c == '"' || c == '`')) {
				// skip the quoted part; a doubled quote or a backslash escapes the quote
				i++;
				while (i < len) {
					char q = sql.charAt(i);
					// A backslash skips the next character in '...' and "..." literals only. A
					// backtick identifier ends at its own doubled or single backtick.
					if (q == '\\' && c != '`') {
						i += 2;
						continue;
					}
					if (q == c) {
						// A doubled quote, as in 'it''s', is part of the literal and does not
						// close it.
						if (i + 1 < len && sql.charAt(i + 1) == c) {
							i += 2;
							continue;
						}
						break;
					}
					i++;
				}
				i++;
				continue;
			}
			if (i + 1 < len && c == '/' && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				// An unclosed comment runs to the end. i = len then flushes the pending statement.
				i = end < 0 ? len : end + 2;
				continue;
			}
			if (i < len && (c == '#' || (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-'))) {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? len : end + 1;
				continue;
			}
			if (i < len && c == '?') {
				placeholders++;
			} else if (c == ';') {
				// Math.min keeps the end in range when i == len. Example: "a=?; b=?" with params
				// [p0, p1] gives ("a=?", [p0]) and ("b=?", [p1]).
				String piece = sql.substring(start, Math.min(i, len)).trim();
				if (piece.length() > 0) {
					ArrayList<Object>[] pieceParams = new ArrayList[placeholders];
					for (int j = 0; j < placeholders; j++) {
						// If there are more placeholders than params, each extra placeholder gets
						// an empty list. A null params array gives only empty lists.
						pieceParams[j] = params != null && paramIndex < params.length ? params[paramIndex]
							: new ArrayList<Object>();
						paramIndex++;
					}
					result.add(new SqlWithParams(piece, pieceParams));
				}
				start = i + 1;
				placeholders = 0;
			}
			i++;
		}
		return result;
	}
}
