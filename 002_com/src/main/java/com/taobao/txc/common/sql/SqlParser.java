package com.taobao.txc.common.sql;

import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.common.util.text.SqlStrings;
import com.taobao.txc.parser.struct.SqlType;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SqlParser {
    /**
     * Needs "for update" after the select keyword; DOTALL lets .* span newlines, so multi-line
     * statements still match.
     */
    private static final Pattern selectForUpdatePattern = Pattern.compile(
            "^\\s*select\\s+.*\\s+for\\s+update.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Needs "from", whitespace, then "update" somewhere after select; anything may follow update.
     */
    private static final Pattern selectFromUpdatePattern = Pattern.compile(
            "^\\s*select\\s+.*\\s+from\\s+update.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * JDBC escape form of a procedure call, "{call ...}"; the brace must be the first character.
     */
    private static final Pattern callPattern = Pattern.compile("^\\{\\s*call.*$", Pattern.DOTALL
            | Pattern.CASE_INSENSITIVE);
    /**
     * Matches "union" plus whitespace when it follows ")" or whitespace anywhere in the text, e.g.
     * "(select 1) union select 2".
     */
    private static final Pattern unionPattern = Pattern.compile("^.*[\\)\\s]+union\\s.*$", Pattern.DOTALL
            | Pattern.CASE_INSENSITIVE);
    /**
     * Matches an insert that ends in "on duplicate key update", in any letter case and across
     * lines.
     */
    private static final Pattern insertOnDuplicatePattern = Pattern.compile(
            "^\\s*insert\\s+.*\\s+on\\s+duplicate\\s+key\\s+update\\s*.*$", Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);

    /**
     * Returns whether the given sql type is a query.
     * 
     * @param type Sql type
     * @return true - query<br />
     *         false - modification
     */
    public static boolean isQueryType(SqlType type) {
        // Ten types count as queries here.
        return (type == SqlType.SELECT) || (type == SqlType.SHOW) || (type == SqlType.TDDL_SHOW)
                || (type == SqlType.DESC) || (type == SqlType.DUMP) || (type == SqlType.DEBUG)
                || (type == SqlType.EXPLAIN) || (type == SqlType.SELECT_LAST_INSERT_ID)
                || (type == SqlType.SELECT_WITHOUT_TABLE) || (type == SqlType.SELECT_UNION);
    }

    /**
     * Returns whether the given sql does NOT modify any resources.
     * 
     * @param sql Sql
     * @return true - non modifying<br />
     *         false - modification
     * @see SqlParser#isNonModifying
     */
    public static boolean isQuery(String sql) {
        // Throws TxcUnSupportException for unrecognised text, because getSqlType does.
        return isNonModifying(getSqlType(sql));
    }

    /**
     * Returns whether the give sql type does NOT modify any resources.
     * 
     * @param type Sql type
     * @return true - non modifying<br />
     *         false - modification
     */
    public static boolean isNonModifying(SqlType type) {
        // SELECT_FOR_UPDATE, PROCEDURE and SELECT_FROM_UPDATE count as non-modifying but not as
        // query types.
        return isQueryType(type) || (type == SqlType.SELECT_FOR_UPDATE) || (type == SqlType.PROCEDURE)
                || type == SqlType.SELECT_FROM_UPDATE;
    }

    /**
     * Classifies a statement by its leading keyword after dropping any trace prefix and comments.
     * Throws TxcUnSupportException when no branch matches.
     */
    public static SqlType getSqlType(String sql) {
        int prefixIndex = SqlStrings.indexOfTracePrefix(sql);
        // Only a prefix index above zero trims the text; zero or a negative index leaves sql as it
        // is.
        if (prefixIndex > 0) {
            sql = sql.substring(prefixIndex);
        }
        String sqlWithoutComments = null;
        if (sql.contains("/*")) {
            sqlWithoutComments = SqlStrings.stripComments(sql, "'\"", "'\"", true, false, true, true).trim();
        } else {
            sqlWithoutComments = sql;
        }
        SqlType sqlType;
        // Text that is empty after stripping, such as a statement made only of a comment, is
        // classed as SET.
        if (StringUtils.isEmpty(sqlWithoutComments)) {
            sqlType = SqlType.SET;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "select")) {
            // The contains check runs before the regex, so a select without "for" never reaches
            // the pattern.
            if (SqlStrings.containsIgnoreCase(sqlWithoutComments, "for")
                    && (selectForUpdatePattern.matcher(sqlWithoutComments.toLowerCase()).matches())) {
                sqlType = SqlType.SELECT_FOR_UPDATE;
            } else if (SqlStrings.containsIgnoreCase(sqlWithoutComments, "update")
                    && (selectFromUpdatePattern.matcher(sqlWithoutComments).matches())) {
                sqlType = SqlType.SELECT_FROM_UPDATE;
            } else {
                sqlType = SqlType.SELECT;
            }
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "insert")) {
            // Same gate: the regex runs only when "duplicate" appears somewhere in the text.
            if (SqlStrings.containsIgnoreCase(sqlWithoutComments, "duplicate")
                    && (insertOnDuplicatePattern.matcher(sqlWithoutComments.toLowerCase()).matches())) {
                sqlType = SqlType.INSERT_ON_DUPLICATE_UPDATE;
            } else {
                sqlType = SqlType.INSERT;
            }
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "update")) {
            sqlType = SqlType.UPDATE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "delete")) {
            sqlType = SqlType.DELETE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "show")) {
            sqlType = SqlType.SHOW;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "replace")) {
            sqlType = SqlType.REPLACE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "truncate")) {
            sqlType = SqlType.TRUNCATE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "create")) {
            sqlType = SqlType.CREATE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "drop")) {
            sqlType = SqlType.DROP;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "load")) {
            sqlType = SqlType.LOAD;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "merge")) {
            sqlType = SqlType.MERGE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "alter")) {
            sqlType = SqlType.ALTER;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "rename")) {
            sqlType = SqlType.RENAME;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "dump")) {
            sqlType = SqlType.DUMP;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "debug")) {
            sqlType = SqlType.DEBUG;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "savepoint")) {
            // savepoint, release and rollback all map to SAVE_POINT.
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "release")) {
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "rollback")) {
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "explain")) {
            sqlType = SqlType.EXPLAIN;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "desc")) {
            sqlType = SqlType.DESC;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "call")
                || callPattern.matcher(sqlWithoutComments).matches()) {
            sqlType = SqlType.PROCEDURE;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "set")) {
            sqlType = SqlType.SET;
        } else if (unionPattern.matcher(sqlWithoutComments).matches()) {
            sqlType = SqlType.SELECT_UNION;
        } else if (SqlStrings.startsWithIgnoreCaseAfterSpace(sqlWithoutComments, "reload")) {
            sqlType = SqlType.RELOAD;
        } else {
            // Unmatched text is rejected, and the comment-free form appears in the exception
            // message.
            throw new TxcUnSupportException("SqlType is Not Support ," + sqlWithoutComments);
        }
        return sqlType;
    }

}
