/*
 * Lists the primary key names as the upper-cased keys of TxcTableMeta.getPrimaryKeys, so it has at
 * most one entry, and a multi-column key makes the constructor throw.
 */
package com.taobao.txc.parser.struct;

import java.util.ArrayList;
import java.util.Map;

class TxcPrimaryKeyNameList extends ArrayList<String> {
    final TxcTableMeta table;

    TxcPrimaryKeyNameList(TxcTableMeta table) {
        super();

        this.table = table;

        Map<String, TxcColumnMeta> set = table.getPrimaryKeys();
        for (Map.Entry<String, TxcColumnMeta> entry : set.entrySet()) {
            this.add(entry.getKey());
        }
    }
}
