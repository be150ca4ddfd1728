/*
 * Looks up and caches the column, index and primary-key metadata of a table. A lookup builds a key
 * from the data source's database name and the normalized table name. On a miss it reads the table
 * through the target connection's DatabaseMetaData, trying the name in up to three letter cases,
 * and publishes the result with putIfAbsent so concurrent first lookups share one entry. Indexes
 * are classified as primary, unique or normal; when none comes back as primary, the key is rebuilt
 * from getPrimaryKeys.
 */
package com.taobao.txc.parser.visitor.cache;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.IndexType;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcIndex;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Table metadata read from the database through DatabaseMetaData (columns, indexes, primary
 * key), cached per data source and table name. Entries stay for the life of the process.
 */
public class TxcMetaCache {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Key: "dbName.TABLENAME", table name upper-cased and without backticks.
     */
    private static final ConcurrentHashMap<String, TxcTableMeta> tableMetaCache =
            new ConcurrentHashMap<String, TxcTableMeta>();

    /**
     * Metadata of the table the visitor's statement works on: a copy of the cached one (sharing its
     * columns and indexes) that carries the alias the statement gives the table.
     */
    public static TxcTableMeta getTableMeta(ITxcVisitor sqlVisitor, ITxcConnection txcConn) throws SQLException {
        // The alias is set on the new object only; the cached entry shared by all callers never
        // takes a statement's alias.
        TxcTableMeta tableMeta = new TxcTableMeta(getTableMeta(txcConn, sqlVisitor.getSQLExplain().getTableName()));
        tableMeta.setAlias(sqlVisitor.getSQLExplain().getTableNameAlias());
        return tableMeta;
    }

    public static TxcTableMeta getTableMeta(ITxcConnection txcConn, String tableName) throws SQLException {
        if (StringUtils.isEmpty(tableName)) {
            throw new SQLException("tableName is empty");
        }
        String dbName = txcConn.getTxcDataSource().getDbName();
        // Example: database name "shop" and table "`Orders`" give the key "shop.ORDERS", so
        // `Orders`, orders and ORDERS share one entry; a "db.table" name keeps its qualifier in
        // the key.
        String key = String.format("%s.%s", dbName, unquote(tableName).toUpperCase());
        TxcTableMeta tableMeta = tableMetaCache.get(key);
        if (tableMeta == null) {
            // Two threads missing together may both read the database; putIfAbsent keeps the first
            // result and the other returns it. A failed read throws and caches nothing.
            tableMeta = fetchSchema(txcConn.getTargetConnection(), tableName);
            TxcTableMeta old = tableMetaCache.putIfAbsent(key, tableMeta);
            if (old != null) {
                tableMeta = old;
            }
        }
        return tableMeta;
    }

    /**
     * Drops every cached table, so the next lookup reads the database again.
     */
    public static void clear() {
        tableMetaCache.clear();
    }

    /**
     * Removes every backtick and double quote wherever it stands, not only at the ends, then
     * trims: "`shop`.`orders`" becomes "shop.orders".
     */
    private static String unquote(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (c != '`' && c != '"') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * "db.table" reads table in catalog db; a plain name reads it in the connection's catalog.
     * The name is tried as written, then lower-cased, then upper-cased, since table names are
     * case-sensitive on some databases.
     */
    private static TxcTableMeta fetchSchema(Connection conn, String tableName) throws SQLException {
        long start = System.currentTimeMillis();
        String table = unquote(tableName);
        String catalog = conn.getCatalog();
        // Using dot > 0 means a name starting with '.' is not split into an empty catalog.
        // Example: "shop.Orders" reads table "Orders" in catalog "shop".
        int dot = table.lastIndexOf('.');
        if (dot > 0) {
            catalog = table.substring(0, dot);
            table = table.substring(dot + 1);
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        TxcTableMeta tableMeta = null;
        // The first variant that returns any columns wins; "Orders" is tried as "Orders", then
        // "orders", then "ORDERS", stopping early.
        for (String name : new String[] {table, table.toLowerCase(), table.toUpperCase()}) {
            tableMeta = readTableMeta(dbmd, catalog, name);
            if (tableMeta != null) {
                break;
            }
        }
        if (tableMeta == null) {
            throw new SQLException(String.format("can not find table meta of [%s] in [%s]", tableName, catalog));
        }
        logger.info(String.format("fetch table meta of [%s] cost %d ms", tableName, System.currentTimeMillis() - start));
        return tableMeta;
    }

    private static TxcTableMeta readTableMeta(DatabaseMetaData dbmd, String catalog, String table) throws SQLException {
        TxcTableMeta tableMeta = new TxcTableMeta();
        // A null schema pattern means the schema does not narrow the search; the catalog and table
        // name select the rows, and "%" takes all columns.
        ResultSet rs = dbmd.getColumns(catalog, null, table, "%");
        try {
            while (rs.next()) {
                TxcColumnMeta col = new TxcColumnMeta();
                String schema = rs.getString("TABLE_SCHEM");
                // Drivers that report the database as catalog leave TABLE_SCHEM null, so TABLE_CAT
                // stands in as the schema name.
                col.setSchemaName(schema == null ? rs.getString("TABLE_CAT") : schema);
                col.setTableName(rs.getString("TABLE_NAME"));
                col.setOriginalName(rs.getString("COLUMN_NAME"));
                col.setName(rs.getString("COLUMN_NAME"));
                col.setJdbcType(rs.getInt("DATA_TYPE"));
                col.setTypeName(rs.getString("TYPE_NAME"));
                col.setColumnSize(rs.getInt("COLUMN_SIZE"));
                col.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
                col.setNumPrecRadix(rs.getInt("NUM_PREC_RADIX"));
                col.setNullable(rs.getInt("NULLABLE"));
                col.setRemarks(rs.getString("REMARKS"));
                col.setDefaultValue(rs.getString("COLUMN_DEF"));
                col.setSqlDataType(rs.getInt("SQL_DATA_TYPE"));
                col.setSqlDatetimeSub(rs.getInt("SQL_DATETIME_SUB"));
                col.setCharOctetLength(rs.getInt("CHAR_OCTET_LENGTH"));
                col.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));
                col.setAutoIncrement(rs.getString("IS_AUTOINCREMENT"));
                try {
                    col.setGeneratedColumn(rs.getString("IS_GENERATEDCOLUMN"));
                } catch (SQLException ignore) {
                    // older drivers do not report generated columns
                }
                // Table name and schema come from the first column row, in the spelling the
                // database reports rather than the one the caller wrote.
                if (tableMeta.getName() == null) {
                    tableMeta.setSchemaName(schema == null ? rs.getString("TABLE_CAT") : schema);
                    tableMeta.setName(rs.getString("TABLE_NAME"));
                }
                // Columns are keyed by upper-cased name; a repeated name overwrites the earlier
                // entry.
                tableMeta.getColumns().put(col.getName().toUpperCase(), col);
            }
        } finally {
            rs.close();
        }
        // No columns means this name variant does not exist. Returning null lets fetchSchema try
        // the next variant, and no indexes are read for this one.
        if (tableMeta.getColumns().isEmpty()) {
            return null;
        }

        // unique=false asks for every index, not only unique ones; approximate=true lets the
        // driver return cached statistics.
        rs = dbmd.getIndexInfo(catalog, null, table, false, true);
        try {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String colName = rs.getString("COLUMN_NAME");
                // Rows of type tableIndexStatistic carry no index name, and some rows have no
                // column name; neither can be placed in an index.
                if (indexName == null || colName == null) {
                    continue;
                }
                TxcColumnMeta col = tableMeta.getColumn(colName);
                // getIndexInfo returns one row per index column. An index is created on its first
                // row, which supplies its uniqueness, type, ordinal position and cardinality. Each
                // later row only appends a column, and since JDBC orders rows by ORDINAL_POSITION
                // within an index, the columns arrive in key order.
                TxcIndex index = tableMeta.getIndexes().get(indexName);
                if (index == null) {
                    index = new TxcIndex();
                    index.setIndexName(indexName);
                    index.setTableName(tableMeta.getName());
                    index.setUnique(!rs.getBoolean("NON_UNIQUE"));
                    index.setType(rs.getShort("TYPE"));
                    index.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));
                    index.setCardinality(rs.getInt("CARDINALITY"));
                    // Example: an index named "primary" becomes PRIMARY whatever NON_UNIQUE says;
                    // a unique index "uk_code" becomes Unique; anything else is Normal.
                    if ("PRIMARY".equalsIgnoreCase(indexName)) {
                        index.setIndexType(IndexType.PRIMARY);
                    } else if (index.isUnique()) {
                        index.setIndexType(IndexType.Unique);
                    } else {
                        index.setIndexType(IndexType.Normal);
                    }
                    tableMeta.getIndexes().put(indexName, index);
                }
                // A column the lookup does not find is left out, but the index itself stays in the
                // map.
                if (col != null) {
                    index.getColumns().add(col);
                }
            }
        } finally {
            rs.close();
        }

        // Databases whose primary key index is not named PRIMARY: build it from getPrimaryKeys.
        if (!hasPrimary(tableMeta)) {
            rs = dbmd.getPrimaryKeys(catalog, null, table);
            try {
                while (rs.next()) {
                    String pkName = rs.getString("PK_NAME");
                    // Without a constraint name, the key gets the name "PRIMARY".
                    String name = pkName == null ? "PRIMARY" : pkName;
                    // If getIndexInfo already returned an index of this name, such as a unique
                    // index backing the key constraint, that index is reused and upgraded to
                    // PRIMARY rather than duplicated.
                    TxcIndex index = tableMeta.getIndexes().get(name);
                    if (index == null) {
                        index = new TxcIndex();
                        index.setIndexName(name);
                        index.setTableName(tableMeta.getName());
                        index.setUnique(true);
                        tableMeta.getIndexes().put(name, index);
                    }
                    index.setIndexType(IndexType.PRIMARY);
                    TxcColumnMeta col = tableMeta.getColumn(rs.getString("COLUMN_NAME"));
                    // The contains check stops columns already added from getIndexInfo from being
                    // added twice. Columns of a newly created index come in getPrimaryKeys order,
                    // which JDBC sorts by COLUMN_NAME.
                    if (col != null && !index.getColumns().contains(col)) {
                        index.getColumns().add(col);
                    }
                }
            } finally {
                rs.close();
            }
        }
        return tableMeta;
    }

    /**
     * Returns true as soon as any index has type PRIMARY; an empty index map gives false.
     */
    private static boolean hasPrimary(TxcTableMeta tableMeta) {
        for (TxcIndex index : tableMeta.getIndexes().values()) {
            if (index.getIndexType() == IndexType.PRIMARY) {
                return true;
            }
        }
        return false;
    }
}
