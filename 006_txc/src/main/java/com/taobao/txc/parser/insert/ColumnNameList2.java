package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.f.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the columns of an INSERT statement, used for the key lookups.
 */
class ColumnNameList2 extends ArrayList<String> {

    final List<d> columns;

    final InsertOnDuplicateParser owner;

    /**
     * Names are copied at construction. Later changes to columns do not update this list.
     */
    ColumnNameList2(InsertOnDuplicateParser owner, List<d> columns) {
	this.owner = owner;
	this.columns = columns;
	for (d column : columns) {
	    this.add(column.f());
	}
    }
}
