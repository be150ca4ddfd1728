/*
 * Renders Java values as SQL literal text into a caller's StringBuilder, either alone
 * (appendValue) or as "column = value" (appendAssignment). Both methods test the same types in the
 * same order and throw SQLException naming the class for any other type.
 */
package com.taobao.txc.parser.insert;

import com.taobao.txc.parser.struct.QuotedValue;

import java.sql.SQLException;

public class ValueConditionWriter {
    /**
     * Both null and the NullValue singleton render as null. A Number is written unquoted through
     * its toString. A String goes through quoteString.
     */
    public static void appendValue(Object obj, StringBuilder sb) throws SQLException {
        if (null == obj) {
            sb.append("null");
        } else if (String.class.isAssignableFrom(obj.getClass())) {
            String value = (String) obj;
            sb.append(quoteString(value));
        } else if (java.util.Date.class.isAssignableFrom(obj.getClass())) {
            // A Date, like a QuotedValue below, is written as its toString text inside single
            // quotes, without the escaping quoteString applies.
            sb.append("'" + obj + "'");
        } else if (Number.class.isAssignableFrom(obj.getClass())) {
            sb.append(obj);
        } else if (QuotedValue.class.isAssignableFrom(obj.getClass())) {
            sb.append("'" + obj + "'");
        } else if (obj == NullValue.getInstance()) {
            sb.append("null");
        } else {
            throw new SQLException("" + obj.getClass());
        }
    }

    /**
     * A Java null appends nothing at all, not even the column name. The NullValue singleton, by
     * contrast, gives "col = null".
     */
    public static void appendAssignment(String columnName, Object obj, StringBuilder sb) throws SQLException {
        if (null == obj) {
            return;
        } else {
            sb.append(columnName);
            sb.append(" = ");

            if (String.class.isAssignableFrom(obj.getClass())) {
                sb.append(quoteString((String) obj));
            } else if (java.util.Date.class.isAssignableFrom(obj.getClass())) {
                sb.append("'" + obj + "'");
            } else if (Number.class.isAssignableFrom(obj.getClass())) {
                sb.append(obj);
            } else if (QuotedValue.class.isAssignableFrom(obj.getClass())) {
                sb.append("'" + obj + "'");
            } else if (obj == NullValue.getInstance()) {
                sb.append("null");
            } else {
                throw new SQLException("" + obj.getClass());
            }
        }
    }

    /**
     * Doubles each backslash and each single quote, then wraps the result in quotes. For example,
     * O'Brien\x becomes 'O''Brien\\x'.
     */
    private static String quoteString(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

}
