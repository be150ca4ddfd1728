/*
 * Classifies one SQL statement into a SqlType by its leading keyword, after removing a trace
 * prefix and any block comments, and groups those types into read-only and read-or-lock sets.
 * parseSqlType walks an ordered chain of prefix tests. Regexes are used only to split select and
 * insert into their locking or upsert variants, and to catch union statements that begin with no
 * known keyword. Anything unmatched raises TxcException. isReadSql feeds parseSqlType into
 * isReadOrLockType, so it throws for an unsupported statement rather than returning false.
 */
package com.taobao.txc.parser.struct;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.text.SqlUtils;

public class SqlTypeParser {
    /**
     * DOTALL lets ".*" cross line breaks in multi-line statements. The "\s+for\s+update" part
     * needs whitespace on both sides of "for", so "select * from forms" contains "for" yet is
     * still classified SELECT.
     */
    private static final Pattern selectForUpdatePattern = Pattern.compile("^\\s*select\\s+.*\\s+for\\s+update.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern selectFromUpdatePattern = Pattern.compile("^\\s*select\\s+.*\\s+from\\s+update.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern callPattern = Pattern.compile("^\\{\\s*call.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Tried only after every keyword prefix has failed, so a statement that opens with "select"
     * and contains union is classified SELECT. It catches forms like "(select a from t) union
     * (select a from u)", where ") " is followed by "union ".
     */
    private static final Pattern unionPattern = Pattern.compile("^.*[\\)\\s]+union\\s.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern insertOnDuplicateUpdatePattern = Pattern.compile("^\\s*insert\\s+.*\\s+on\\s+duplicate\\s+key\\s+update\\s*.*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static boolean isReadType(SqlType type) {
        boolean readType = false;
        if (type == SqlType.SELECT ||
                type == SqlType.SHOW ||
                type == SqlType.TDDL_SHOW ||
                type == SqlType.DESC ||
                type == SqlType.DUMP ||
                type == SqlType.DEBUG ||
                type == SqlType.EXPLAIN ||
                type == SqlType.SELECT_LAST_INSERT_ID ||
                type == SqlType.SELECT_WITHOUT_TABLE ||
                type == SqlType.SELECT_UNION) {
            readType = true;
        }
        return readType;
    }

    public static boolean isReadSql(final String sql) {
        return isReadOrLockType(parseSqlType(sql));
    }

    /**
     * Accepts the ten read types plus SELECT_FOR_UPDATE, PROCEDURE and SELECT_FROM_UPDATE; every
     * other type, including null, gives false.
     */
    public static boolean isReadOrLockType(SqlType type) {
        boolean readType = false;
        if (isReadType(type) ||
                type == SqlType.SELECT_FOR_UPDATE ||
                type == SqlType.PROCEDURE ||
                type == SqlType.SELECT_FROM_UPDATE) {
            readType = true;
        }
        return readType;
    }

    public static SqlType parseSqlType(final String sql) {
        String evalSql = sql;
        // When the helper returns a positive index, the text before it is dropped so the prefix
        // cannot hide the leading keyword; zero or a negative value leaves the statement
        // unchanged.
        int traceIndex = SqlUtils.indexAfterTracePrefix(sql);
        if (traceIndex > 0) {
            evalSql = sql.substring(traceIndex);
        }

        //删除注释
        String strippedSql = evalSql;
        if (evalSql.contains("/*")) {
            strippedSql = SqlUtils.stripComments(evalSql, "'\"", "'\"", true, false, true, true).trim();
        }


        SqlType sqlType = null;
        // An empty result, such as a statement that held only a block comment, is treated as SET
        // rather than rejected.
        if (StringUtils.isEmpty(strippedSql)) {
            sqlType = SqlType.SET;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "select")) {
            // The cheap contains test gates the regex, so the pattern is evaluated only when the
            // keyword is present somewhere in the text.
            if (SqlUtils.containsIgnoreCase(strippedSql, "for") && selectForUpdatePattern.matcher(strippedSql.toLowerCase()).matches()) {
                sqlType = SqlType.SELECT_FOR_UPDATE;
            } else if (SqlUtils.containsIgnoreCase(strippedSql, "update") && selectFromUpdatePattern.matcher(strippedSql).matches()) {
                sqlType = SqlType.SELECT_FROM_UPDATE;
            } else {
                sqlType = SqlType.SELECT;
            }
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "insert")) {
            if (SqlUtils.containsIgnoreCase(strippedSql, "duplicate") && insertOnDuplicateUpdatePattern.matcher(strippedSql.toLowerCase()).matches()) {
                sqlType = SqlType.INSERT_ON_DUPLICATE_UPDATE;
            } else {
                sqlType = SqlType.INSERT;
            }
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "update")) {
            sqlType = SqlType.UPDATE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "delete")) {
            sqlType = SqlType.DELETE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "show")) {
            sqlType = SqlType.SHOW;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "replace")) {
            sqlType = SqlType.REPLACE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "truncate")) {
            sqlType = SqlType.TRUNCATE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "create")) {
            sqlType = SqlType.CREATE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "drop")) {
            sqlType = SqlType.DROP;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "load")) {
            sqlType = SqlType.LOAD;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "merge")) {
            sqlType = SqlType.MERGE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "alter")) {
            sqlType = SqlType.ALTER;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "rename")) {
            sqlType = SqlType.RENAME;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "dump")) {
            sqlType = SqlType.DUMP;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "debug")) {
            sqlType = SqlType.DEBUG;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "savepoint")) {
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "release")) {
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "rollback")) {
            sqlType = SqlType.SAVE_POINT;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "explain")) {
            sqlType = SqlType.EXPLAIN;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "desc")) {
            sqlType = SqlType.DESC;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "call") || callPattern.matcher(strippedSql).matches()) {
            sqlType = SqlType.PROCEDURE;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "set")) {
            sqlType = SqlType.SET;
        } else if (unionPattern.matcher(strippedSql).matches()) {
            sqlType = SqlType.SELECT_UNION;
        } else if (SqlUtils.startsWithIgnoreCase(strippedSql, "reload")) {
            sqlType = SqlType.RELOAD;
        } else {
            // The message carries the statement after stripping, not the raw input.
            throw new TxcException("SqlType is Not Support ," + strippedSql);
        }
        return sqlType;
    }
}
