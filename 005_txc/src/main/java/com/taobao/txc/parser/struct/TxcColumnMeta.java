package com.taobao.txc.parser.struct;

import java.sql.Types;

import com.taobao.txc.common.exception.TxcUnSupportException;

/**
 * Metadata for one column. The fields follow the result columns of DatabaseMetaData.getColumns
 * described below.
 */
public class TxcColumnMeta {


    /**
     * NUMERIC is supported but DECIMAL is not. Binary, date/time, LOB and structured types return
     * false.
     */
    public boolean isSupportedType() {
        int jdbcType = getJdbcType();
        switch (jdbcType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.VARCHAR:
            case Types.BOOLEAN:
            case Types.ARRAY:
                return true;
            /**不支持以下类型**/
            case Types.ROWID:
            case Types.BIT:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.NULL:
            case Types.DECIMAL:
            case Types.DATALINK:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.BLOB:
            case Types.CLOB:
            case Types.REF:
            case Types.SQLXML:
            case Types.NCLOB:
                return false;
            // Codes not listed in either group throw instead of returning false, for example
            // Types.REF_CURSOR or vendor-specific codes.
            default:
                throw new TxcUnSupportException(jdbcType, "unknown type.");
        }
    }

    /**
     * TABLE_CAT String => 表类别（可为 null）
     * TABLE_SCHEM String => 表模式（可为 null）
     * TABLE_NAME String => 表名称
     * COLUMN_NAME String => 列名称
     * DATA_TYPE int => 来自 java.sql.Types 的 SQL 类型
     * TYPE_NAME String => 数据源依赖的类型名称，对于 UDT，该类型名称是完全限定的
     * COLUMN_SIZE int => 列的大小。
     * BUFFER_LENGTH 不被使用。
     * DECIMAL_DIGITS int => 小数部分的位数。对于 DECIMAL_DIGITS 不适用的数据类型，则返回 Null。
     * NUM_PREC_RADIX int => 基数（通常为 10 或 2）
     * NULLABLE int => 是否允许使用 NULL。
     * columnNoNulls - 可能不允许使用 NULL 值
     * columnNullable - 明确允许使用 NULL 值
     * columnNullableUnknown - 不知道是否可使用 null
     * REMARKS String => 描述列的注释（可为 null）
     * COLUMN_DEF String => 该列的默认值，当值在单引号内时应被解释为一个字符串（可为 null）
     * SQL_DATA_TYPE int => 未使用
     * SQL_DATETIME_SUB int => 未使用
     * CHAR_OCTET_LENGTH int => 对于 char 类型，该长度是列中的最大字节数
     * ORDINAL_POSITION int => 表中的列的索引（从 1 开始）
     * IS_NULLABLE String => ISO 规则用于确定某一列的可空性。
     * YES --- 该列可以有空值;
     * NO --- 该列不能为空;
     * 空字符串--- 不知道该列是否可为空 。
     * SCOPE_CATLOG String => 表的类别，它是引用属性的作用域（如果 DATA_TYPE 不是 REF，则为 null）
     * SCOPE_SCHEMA String => 表的模式，它是引用属性的作用域（如果 DATA_TYPE 不是 REF，则为 null）
     * SCOPE_TABLE String => 表名称，它是引用属性的作用域（如果 DATA_TYPE 不是 REF，则为 null）
     * SOURCE_DATA_TYPE short => 不同类型或用户生成 Ref 类型、来自 java.sql.Types 的 SQL 类型的源类型（如果 DATA_TYPE 不是 DISTINCT 或用户生成的 REF，则为 null）
     * IS_AUTOINCREMENT String => 指示此列是否自动增加
     * YES --- 该列是自动增加的
     * NO --- 该列不是自动增加的
     * 空字符串--- 不能确定该列是否是自动增加参数
     * IS_GENERATEDCOLUMN String => 指示此列是否为生成列
     * YES --- 该列是生成列
     * NO --- 该列不是生成列
     * 空字符串--- 不能确定该列是否为生成列
     */

    private String tableName;
    private String originalName;
    private String schemaName;
    private String name;
    private int jdbcType;
    private String typeName;
    private int columnSize;
    /**
     * Fields marked null may be NULL in the metadata. An int field cannot hold NULL, so the value
     * given to the setter is stored.
     */
    private int decimalDigits; //null
    private int numPrecRadix;
    private int nullable;
    private String remarks; //null
    private String defaultValue; //null
    private int ordinalPosition;
    private int charOctetLength; //null
    /**
     * Described above as unused.
     */
    private int sqlDataType; //0
    private int sqlDatetimeSub; //0
    /**
     * Holds the YES/NO/empty string from IS_GENERATEDCOLUMN.
     */
    private String generatedColumn;
    /**
     * Holds the YES/NO/empty string from IS_AUTOINCREMENT. TxcTableMeta treats only "YES", in any
     * case, as auto-increment.
     */
    private String autoIncrement;


    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }


    public void setSchemaName(String tableSchema) {
        this.schemaName = tableSchema;
    }


    public String getName() {
        return name;
    }

    /**
     * When needsQuoting is true the name is stored wrapped in backticks, so "x" becomes "`x`" and
     * getName returns the quoted form. TxcTableMeta.getColumn tries both the quoted and unquoted
     * keys.
     */
    public void setName(String name) {
        if (com.shaded.sql.dialect.mysql.parser.lexer.util.SqlIdentifiers.needsQuoting(name)) {
            // The capacity is the name length plus 2, one for each backtick.
            StringBuilder sb = new StringBuilder(2 + name.length());
            sb.append('`');
            sb.append(name);
            sb.append('`');
            this.name = sb.toString();
        } else {
            this.name = name;
        }

    }

    public int getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public void setNumPrecRadix(int numPrecRadix) {
        this.numPrecRadix = numPrecRadix;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public void setCharOctetLength(int charOctetLength) {
        this.charOctetLength = charOctetLength;
    }

    public void setSqlDataType(int sqlDataType) {
        this.sqlDataType = sqlDataType;
    }

    public void setSqlDatetimeSub(int sqlDatetimeSub) {
        this.sqlDatetimeSub = sqlDatetimeSub;
    }

    public void setGeneratedColumn(String generatedColumn) {
        this.generatedColumn = generatedColumn;
    }

    public String getAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(String autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /**
     * Names used by the visitors, the undo templates and TxcTable for the same values.
     */
    public String getColumnName() {
        return getName();
    }

    public int getDataType() {
        return getJdbcType();
    }

    public String getDataTypeName() {
        return getTypeName();
    }

    public String getIsAutoincrement() {
        return getAutoIncrement();
    }

    /**
     * A column whose value can be written into a where condition as a literal.
     */
    public boolean isCommonType() {
        return isSupportedType();
    }

    @Override
    public String toString() {
        return String.format("%s.%s[%s]", tableName, name, typeName);
    }

}
