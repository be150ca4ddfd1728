package com.taobao.txc.parser.insert;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the columns listed in an INSERT statement.
 */
class ColumnNameList extends ArrayList<String> {
	final InsertSqlBuilder outer;
	/**
	 * Copies each column's name in list order; empty input gives an empty list.
	 */
	ColumnNameList(InsertSqlBuilder insert,List<com.a.a.a.a.a.f.d> cols) {
		outer=insert;
		for (com.a.a.a.a.a.f.d col : cols) {
			this.add(col.e());
		}
	}
}
