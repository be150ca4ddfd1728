/*
 * Gathers, for one column name, that column's field from each line of the table, matching names
 * case-insensitively.
 */
package com.taobao.txc.parser.struct;

import java.util.ArrayList;

class TxcColumnFieldList extends ArrayList<TxcField> {
    final TxcTable table;
    final String columnName;

    TxcColumnFieldList(TxcTable table, String columnName) {
        super();

        this.table = table;
        this.columnName = columnName;

        // Only the first matching field of a line is added. A line without the column adds
        // nothing, so the size can be smaller than the line count.
        for (TxcLine line : table.getLinesList()) {
            for (TxcField txcField : line.getFieldsList()) {
                if (txcField.getName().equalsIgnoreCase(columnName)) {
                    this.add(txcField);
                    break;
                }
            }
        }
    }
}
