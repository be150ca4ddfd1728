package com.taobao.txc.parser.insert;

import com.vendor.sql.parser.ast.expression.primary.Identifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Names of the inserted columns, used to test whether they cover the primary key.
class ColumnNameList extends ArrayList<String> {
    final List columns;
    final InsertConditionBuilder owner;

    /**
     * Copies each Identifier's name into this list at construction. Later changes to the source
     * list are not reflected.
     */
    ColumnNameList(InsertConditionBuilder owner, List columns) {
        this.owner = owner;
        this.columns = columns;
        Iterator iterator = this.columns.iterator();

        while (iterator.hasNext()) {
            Identifier column = (Identifier) iterator.next();
            this.add(column.getName());
        }

    }
}
