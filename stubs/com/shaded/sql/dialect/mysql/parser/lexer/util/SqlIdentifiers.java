/*
 * Stand-in for the identifier helper of the shaded MySQL SQL parser (com.shaded.sql...), which
 * has no Maven artifact. Only the member the code calls is here; it asks druid's MySQL lexer
 * keyword table, which is on the classpath.
 */
package com.shaded.sql.dialect.mysql.parser.lexer.util;

import com.alibaba.druid.sql.dialect.mysql.parser.MySqlLexer;

import java.util.regex.Pattern;

public final class SqlIdentifiers {

    private static final Pattern PLAIN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*$");

    private SqlIdentifiers() {
    }

    /**
     * True when the name must be written in backticks in MySQL: it is a keyword, or it is not a
     * plain identifier (other characters, a leading digit). A name already in backticks needs no
     * more quoting.
     */
    public static boolean needsQuoting(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (name.length() > 1 && name.charAt(0) == '`' && name.charAt(name.length() - 1) == '`') {
            return false;
        }
        if (!PLAIN.matcher(name).matches()) {
            return true;
        }
        return MySqlLexer.DEFAULT_MYSQL_KEYWORDS.getKeyword(name.toUpperCase()) != null;
    }
}
