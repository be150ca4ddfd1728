/*
 * Holds one table's schema, name, comment and alias, together with maps of column and index
 * metadata. The primary key and unique key views are rebuilt from the index map on each call, and
 * a composite primary key is rejected with TxcException. Several getters are second names that
 * delegate to the main ones.
 */
package com.taobao.txc.parser.struct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.taobao.txc.common.exception.TxcException;

public class TxcTableMeta {
    private String schemaName;
    private String name;
    private String comment;
    /**
     * Alias the statement gives the table; set on the copy handed to one statement, not on the
     * cached metadata.
     */
    private String alias;
    /**
     * Looked up by upper-cased name; a key may carry backticks, because TxcColumnMeta.setName
     * wraps names that need quoting.
     */
    private Map<String, TxcColumnMeta> columns = new HashMap<>();
    private Map<String, TxcIndex> indexes = new HashMap<>();

    public TxcTableMeta() {
    }

    /**
     * The copy shares the same column and index maps, so changes through either object are seen by
     * both. The alias is not carried over and starts null.
     */
    public TxcTableMeta(TxcTableMeta other) {
        this.schemaName = other.schemaName;
        this.name = other.name;
        this.comment = other.comment;
        this.columns = other.columns;
        this.indexes = other.indexes;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For "id", the lookup tries "ID" and then "`ID`"; for "`id`", it tries "`ID`" and then "ID".
     * On a miss, the first character is read, so the name must not be empty then.
     */
    public TxcColumnMeta getColumn(String name) {
        String key = name.toUpperCase();
        TxcColumnMeta column = columns.get(key);
        if (column == null) {
            //为了兼容columnName带`的情况
            if (name.charAt(0) == '`') {
                column = columns.get(key.substring(1, name.length()-1));
            } else {
                column = columns.get("`" + key + "`");
            }
        }
        return column;
    }

    public Map<String, TxcColumnMeta> getColumns() {
        return columns;
    }

    public Map<String, TxcIndex> getIndexes() {
        return indexes;
    }

    /**
     * 获取自增列
     */
    public TxcColumnMeta getAutoIncrementColumn() {
        // The map is a HashMap, so if several columns report YES, which one comes back is
        // unspecified; the result is null when none does.
        for (Map.Entry<String, TxcColumnMeta> entry : columns.entrySet()) {
            TxcColumnMeta field = entry.getValue();
            if ("YES".equalsIgnoreCase(field.getAutoIncrement())) {
                return field;
            }
        }

        return null;
    }

    /**
     * Builds a new map on each call from the columns of primary indexes, keyed by upper-cased
     * name.
     */
    public Map<String, TxcColumnMeta> getPrimaryKeys() {
        Map<String, TxcColumnMeta> set = new HashMap<>();
        for (Map.Entry<String, TxcIndex> entry : indexes.entrySet()) {
            TxcIndex index = entry.getValue();
            if (index.getIndexType().value() == IndexType.PRIMARY.value()) {
                for (TxcColumnMeta column : index.getColumns()) {
                    set.put(column.getName().toUpperCase(), column);
                }
            }
        }


        // A two-column primary key leaves two entries here and throws, so only single-column keys
        // get through.
        if (set.size() > 1) {
            throw new TxcException("multi pks not support yet.");
        }

        return set;
    }

    public List<String> getPrimaryKeyNames() {
        TxcPrimaryKeyNameList keys = new TxcPrimaryKeyNameList(this);
        return keys;
    }

    public String getPrimaryKeyName() {
        List<String> keys = getPrimaryKeyNames();
        // Throws IndexOutOfBoundsException when the table has no primary key.
        String ret = keys.get(0);
        return ret;
    }

    /**
     * Names are compared with exact equals against upper-cased keys, so with a key "ID", ["ID",
     * "NAME"] gives true and ["id"] gives false. The result is false for null input or a table
     * without a primary key.
     */
    public boolean containsAllPrimaryKeys(List<String> keys) {
        if (keys == null) {
            return false;
        }

        List<String> existingKeys = this.getPrimaryKeyNames();
        if (existingKeys.isEmpty()) {
            return false;
        }

        return keys.containsAll(existingKeys);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /*
     * Names used by the visitors, the undo templates and TxcTable for the same values.
     */
    public String getTableName() {
        return name;
    }

    public Map<String, TxcColumnMeta> getAllColumns() {
        return columns;
    }

    public Map<String, TxcIndex> getAllIndexes() {
        return indexes;
    }

    public TxcColumnMeta getColumnMeta(String name) {
        return getColumn(name);
    }

    public Map<String, TxcColumnMeta> getPrimaryKeyMap() {
        return getPrimaryKeys();
    }

    public List<String> getPrimaryKeyOnlyName() {
        return getPrimaryKeyNames();
    }

    public String getPkName() {
        return getPrimaryKeyName();
    }

    /**
     * The primary key column, or null when the table has none.
     */
    public TxcColumnMeta getPrimaryKeyColumn() {
        // Returns the first value; getPrimaryKeys allows at most one entry.
        for (TxcColumnMeta column : getPrimaryKeys().values()) {
            return column;
        }
        return null;
    }

    public TxcColumnMeta getAutoIncreaseColumn() {
        return getAutoIncrementColumn();
    }

    public boolean isContainsPriKey(List<String> cols) {
        return containsAllPrimaryKeys(cols);
    }

    /**
     * Columns of the unique, non-primary indexes, keyed by upper-cased name.
     */
    public Map<String, TxcColumnMeta> getUnionKeyMap() {
        Map<String, TxcColumnMeta> map = new HashMap<>();
        for (TxcIndex index : indexes.values()) {
            // Columns from different unique indexes are merged into one map, so the map cannot
            // tell which index a column belongs to.
            if (index.getIndexType() == IndexType.Unique) {
                for (TxcColumnMeta column : index.getColumns()) {
                    map.put(column.getName().toUpperCase(), column);
                }
            }
        }
        return map;
    }

    /**
     * True when cols (upper-cased names) hold every column of at least one unique, non-primary
     * index.
     */
    public boolean isContainsUnionKey(List<String> cols) {
        if (cols == null) {
            return false;
        }
        for (TxcIndex index : indexes.values()) {
            // Indexes with no columns are skipped, so an empty index cannot match without any
            // check.
            if (index.getIndexType() != IndexType.Unique || index.getColumns().isEmpty()) {
                continue;
            }
            boolean all = true;
            // For a unique index on (A, B), cols ["A", "B", "C"] gives true, while ["A"] moves on
            // to the next index.
            for (TxcColumnMeta column : index.getColumns()) {
                if (!cols.contains(column.getName().toUpperCase())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
