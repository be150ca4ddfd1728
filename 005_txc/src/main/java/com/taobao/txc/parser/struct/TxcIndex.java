/*
 * Holds one index's metadata: its name, table, uniqueness flag, short type code, IndexType kind
 * and an ordered list of column metadata. The column list starts empty and is filled through the
 * live list returned by getColumns. TxcTableMeta reads getIndexType to pick out primary and unique
 * indexes.
 */
package com.taobao.txc.parser.struct;

import java.util.ArrayList;
import java.util.List;

public class TxcIndex {

    private boolean unique;        //索引是否唯一
    private String tableName;
    private String indexName;

    /**
     * A raw numeric code, separate from indexType; only toString reads it.
     */
    private short type;            // 索引类型
    private String comment;
    private int ordinalPosition;
    private List<TxcColumnMeta> columns = new ArrayList<>();
    private int cardinality;

    /**
     * Stays null until set, but TxcTableMeta.getPrimaryKeys dereferences it for every index, so it
     * must be set before the index is placed in a table.
     */
    private IndexType indexType;

    /**
     * Returns the held list itself, so additions made through it change this index.
     */
    public List<TxcColumnMeta> getColumns() {
        return columns;
    }


    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(IndexType indexType) {
        this.indexType = indexType;
    }

    /**
     * Prints the name, the short type code and each column through TxcColumnMeta.toString, which
     * gives "table.name[typeName]".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("indexName:").append(indexName).append("->");
        str.append("type:").append(type).append("->");
        str.append("values:").append(columns);
        return str.toString();
    }
}
