/*
 * Static helpers that render Java values as SQL literal text. escapeQuotedString re-escapes a
 * literal that is already quoted. formatValueByType picks its quoting from a java.sql.Types code.
 * appendValue and appendAssignment pick it from the runtime class. The last two write into a
 * caller's builder rather than returning text.
 */
package com.taobao.txc.parser.insert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class SqlValueAppender {

    /**
     * Only a string of two or more chars that starts and ends with a single quote is rebuilt. The
     * outer quotes are kept and every inner quote is doubled, so 'it's' becomes 'it''s'. Null,
     * empty and unquoted input come back unchanged, and backslashes are left alone.
     */
    public static String escapeQuotedString(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        char[] chars = s.toCharArray();
        if (s.length() < 2 || chars[0] != '\'' || chars[s.length() - 1] != '\'') {
            return s;
        }

        StringBuilder buffer = new StringBuilder("'");
        for (int i = 1; i < chars.length - 1; i++) {
            if (chars[i] == '\'') {
                buffer.append("''");
            } else {
                buffer.append(chars[i]);
            }
        }
        buffer.append("'");
        return buffer.toString();
    }

    /**
     * Null gives the literal null. Character types and ARRAY are quoted with inner backslashes and
     * quotes doubled. Date and time types need toString() to be epoch milliseconds, otherwise
     * NumberFormatException. Everything else is written unquoted.
     */
    public static String formatValueByType(int columnType, Object value) {
        if (value == null) {
            return "null";
        }

        switch (columnType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.ARRAY:
                // Example: a\b'c becomes 'a\\b''c'. Backslashes are doubled and single quotes are
                // doubled inside the added quotes.
                return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // The text is parsed as a long and wrapped in a Date. fastjson then writes it with
                // its date-format feature, using single quotes instead of double.
                return JSON.toJSONString(new Date(Long.parseLong(value.toString())), SerializerFeature.WriteDateUseDateFormat, SerializerFeature.UseSingleQuotes);

            default:
                return value.toString();
        }
    }

    /**
     * Strings are quoted with inner backslashes and quotes doubled, while Date and QuotedValue are
     * quoted from toString() without escaping. Numbers go in bare, and any other type throws SQLException
     * naming its class.
     */
    public static void appendValue(Object value, StringBuilder sql) throws SQLException {
        if (value == null) {
            sql.append("null");
            return;
        }
        if (String.class.isAssignableFrom(value.getClass())) {
            String stringValue = (String) value;
            sql.append("'" + stringValue.replace("\\", "\\\\").replaceAll("'", "''") + "'");
        } else if (Date.class.isAssignableFrom(value.getClass())) {
            sql.append("'" + value + "'");
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            sql.append(value);
        } else {
            if (!com.taobao.txc.parser.struct.QuotedValue.class.isAssignableFrom(value.getClass())) {
                throw new SQLException(value.getClass() + "");
            }
            sql.append("'" + value + "'");
        }
    }

    /**
     * A null value appends nothing, not even the column name, so callers must add separators only
     * for values that are written. Otherwise the output is "name = " followed by the value, quoted
     * by the same rules as appendValue; for example ("age", 5) gives "age = 5".
     */
    public static void appendAssignment(String columnName, Object columnValue, StringBuilder builder) throws SQLException {
        if (columnValue == null) {
            return;
        }

        builder.append(columnName);
        builder.append(" = ");
        if (String.class.isAssignableFrom(columnValue.getClass())) {
            builder.append("'" + ((String) columnValue).replace("\\", "\\\\").replaceAll("'", "''") + "'");
        } else if (Date.class.isAssignableFrom(columnValue.getClass())) {
            builder.append("'" + columnValue + "'");
        } else if (Number.class.isAssignableFrom(columnValue.getClass())) {
            builder.append(columnValue);
        } else {
            if (!com.taobao.txc.parser.struct.QuotedValue.class.isAssignableFrom(columnValue.getClass())) {
                throw new SQLException(columnValue.getClass() + "");
            }
            builder.append("'" + columnValue + "'");
        }
    }
}
