/*
 * Renders Java values as SQL literal text into a caller's StringBuilder, either alone or as a
 * "name = value" assignment.
 */
package com.taobao.txc.parser.sqlgen;

import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.parser.struct.QuotedValue;

import java.sql.SQLException;
import java.util.Date;

public class SqlValueWriter {
    /**
     * Checks run in order: null, String, Date, Number, QuotedValue, the NullValue singleton; a
     * string O'B\ becomes 'O''B\\', Date and QuotedValue are quoted via toString, and any other
     * type throws SQLException naming its class.
     */
    public static void appendValue(Object v, StringBuilder builder) throws SQLException {
        if (v == null) {
            builder.append("null");
        } else if (String.class.isAssignableFrom(v.getClass())) {
            String temp = (String) v;
            builder.append("'" + temp.replace("\\", "\\\\").replaceAll("'", "''") + "'");
        } else if (Date.class.isAssignableFrom(v.getClass())) {
            builder.append("'" + v + "'");
        } else if (Number.class.isAssignableFrom(v.getClass())) {
            builder.append(v);
        } else if (QuotedValue.class.isAssignableFrom(v.getClass())) {
            builder.append("'" + v + "'");
        } else if (v == NullValue.getInstance()) {
            builder.append("null");
        } else {
            throw new SQLException("" + v.getClass());
        }
    }

    public static void appendAssignment(String name, Object v, StringBuilder builder) throws SQLException {
        // A Java null writes nothing, not even the name, whereas the NullValue singleton gives
        // "name = null".
        if (v == null) {
            return;
        }

        builder.append(name);
        builder.append(" = ");

        if (String.class.isAssignableFrom(v.getClass())) {
            builder.append("'" + ((String) v).replace("\\", "\\\\").replaceAll("'", "''") + "'");
        } else if (Date.class.isAssignableFrom(v.getClass())) {
            builder.append("'" + v + "'");
        } else if (Number.class.isAssignableFrom(v.getClass())) {
            builder.append(v);
        } else if (QuotedValue.class.isAssignableFrom(v.getClass())) {
            builder.append("'" + v + "'");
        } else if (v == NullValue.getInstance()) {
            builder.append("null");
        } else {
            throw new SQLException("" + v.getClass());
        }
    }

}
