package com.alibaba.txc.parser.recognizer;

import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;

import java.sql.SQLSyntaxErrorException;
import java.util.List;

/**
 * Entry of the MySQL parser: one SQL text gives one statement. druid's MySQL parser reads the
 * text; its tree is turned into this parser's nodes (see the ast packages).
 */
public final class SQLParserDelegate {

    /**
     * Only static use; there is no instance state.
     */
    private SQLParserDelegate() {
    }

    /**
     * @throws SQLSyntaxErrorException when the text is no valid MySQL, or holds other than exactly
     *                                 one statement (a trailing ';' is allowed)
     */
    public static SQLStatement parse(String sql) throws SQLSyntaxErrorException {
        List<com.alibaba.druid.sql.ast.SQLStatement> list;
        try {
            list = new MySqlStatementParser(sql).parseStatementList();
        } catch (RuntimeException e) {
            // druid reports syntax errors as ParserException, a RuntimeException
            throw new SQLSyntaxErrorException(e.getMessage() + ", sql: " + sql, e);
        }
        // An empty text gives an empty list and is rejected here as well, so callers always get
        // exactly one statement.
        if (list.size() != 1) {
            throw new SQLSyntaxErrorException("one statement expected, found " + list.size() + ": " + sql);
        }
        // The druid tree is not used past this point; only the converted node is returned.
        return DruidASTConverter.convertStatement(list.get(0));
    }
}
