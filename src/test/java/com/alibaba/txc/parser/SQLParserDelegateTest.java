/*
 * Two tests parse sample DML through SQLParserDelegate: write statements (multi-row and
 * duplicate-key insert, update, delete) and locking selects. Each casts the parse result to the
 * expected statement class, so a parse into another node type fails with ClassCastException. Both
 * tests then check the nodes and finish with roundTrip, which compares the printer's output with
 * an expected string.
 */
package com.alibaba.txc.parser;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.recognizer.SQLParserDelegate;
import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each statement kind the visitors read parses into the nodes they inspect, and prints back as
 * equivalent MySQL with its '?' markers in their original order (printing the re-parsed text gives
 * the same text again).
 */
public class SQLParserDelegateTest {

    private static String roundTrip(String sql, String expected) throws Exception {
        // The parse result is printed straight away; the expected text below is in printer form.
        String printed = MySQLOutputASTVisitor.toSql(SQLParserDelegate.parse(sql));
        assertEquals(expected, printed);
        // Parses the printer's own output again, so printer output the parser cannot read fails
        // here.
        assertEquals(printed, MySQLOutputASTVisitor.toSql(SQLParserDelegate.parse(printed)));
        return printed;
    }

    @Test
    public void writesParseAndRoundTrip() throws Exception {
        String multiRow = "insert into `order` (`id`, name, memo) values (?, 'it''s', null), (7, ?, now())";
        DMLInsertStatement insert = (DMLInsertStatement) SQLParserDelegate.parse(multiRow);
        // Backquotes are removed and the name is upper-cased: `order` reads as ORDER and `id` as
        // ID.
        assertEquals("ORDER", insert.getTable().getIdTextUpUnescape());
        assertEquals("ID", insert.getColumnNameList().get(0).getIdTextUpUnescape());
        List<RowExpression> rows = insert.getRowList();
        assertEquals(2, rows.size());
        // Marker indexes are 1-based and run across rows. The first ? in row one is 1, and the ?
        // in row two is 2.
        assertEquals(1, ((ParamMarker) rows.get(0).getRowExprList().get(0)).getParamIndex());
        // The doubled quote is unescaped in the node, yet the printer writes it doubled again.
        assertEquals("it's", ((LiteralString) rows.get(0).getRowExprList().get(1)).getString());
        assertTrue(rows.get(0).getRowExprList().get(2) instanceof LiteralNull);
        assertEquals(Integer.valueOf(7), ((LiteralNumber) rows.get(1).getRowExprList().get(0)).getNumber());
        assertEquals(2, ((ParamMarker) rows.get(1).getRowExprList().get(1)).getParamIndex());
        // Keywords are upper-cased (INSERT, VALUES, NULL), while identifiers and the function name
        // now keep their case and backquotes.
        roundTrip(multiRow, "INSERT INTO `order` (`id`, name, memo) VALUES (?, 'it''s', NULL), (7, ?, now())");

        String dupKey = "INSERT INTO t (id, n) VALUES (?, ?) ON DUPLICATE KEY UPDATE n = VALUES(n), c = c + ?";
        insert = (DMLInsertStatement) SQLParserDelegate.parse(dupKey);
        // The duplicate clause holds two assignments, n and c; the key of the second one reads as
        // C.
        assertEquals(2, insert.getDuplicateUpdate().size());
        assertEquals("C", insert.getDuplicateUpdate().get(1).getKey().getIdTextUpUnescape());
        // The input is already in printer form, so the output must equal it exactly.
        roundTrip(dupKey, dupKey);

        String update = "update db.t set a = ?, b = b + 1 where id = ? and c in (?, ?) order by id desc limit ?";
        DMLUpdateStatement upd = (DMLUpdateStatement) SQLParserDelegate.parse(update);
        assertTrue(upd.getTableRefs().isSingleTable());
        Identifier table = ((TableRefFactor) upd.getTableRefs().getTableReferenceList().get(0)).getTable();
        assertEquals("T", table.getIdTextUpUnescape());
        // Only the table name is upper-cased by getIdTextUpUnescape; the schema, read with
        // getIdText, stays db.
        assertEquals("db", table.getParent().getIdText());
        roundTrip(update, "UPDATE db.t SET a = ?, b = b + 1 WHERE id = ? AND c IN (?, ?) ORDER BY id DESC LIMIT ?");

        String delete = "delete from t where id between ? and ? or name like 'a\\\\%' limit 10";
        DMLDeleteStatement del = (DMLDeleteStatement) SQLParserDelegate.parse(delete);
        assertEquals("T", del.getTableNames().get(0).getIdTextUpUnescape());
        // A single-table DELETE fills getTableNames and leaves getTableRefs null.
        assertNull(del.getTableRefs());
        roundTrip(delete, "DELETE FROM t WHERE id BETWEEN ? AND ? OR name LIKE 'a\\\\%' LIMIT 10");
    }

    @Test
    public void lockingSelectsParseAndRoundTrip() throws Exception {
        String forUpdate = "select t.id, name as n from t where id = ? and x in (select y from u where z = ?) "
                + "order by id limit ?, ? for update";
        DMLSelectStatement select = (DMLSelectStatement) SQLParserDelegate.parse(forUpdate);
        assertEquals(DMLSelectStatement.LockMode.FOR_UPDATE, select.getOption().lockMode);
        assertEquals("n", select.getSelectExprList().get(1).getValue());
        // In LIMIT ?, ? the offset comes first. id is marker 1 and z in the subquery is 2, so the
        // offset is 3 and the row count 4.
        assertEquals(3, ((ParamMarker) select.getLimit().getOffset()).getParamIndex());
        // The printer pads subquery parentheses with spaces, as in ( SELECT y ... ).
        roundTrip(forUpdate, "SELECT t.id, name AS n FROM t WHERE id = ? AND x IN ( SELECT y FROM u WHERE z = ? ) "
                + "ORDER BY id LIMIT ?, ? FOR UPDATE");

        String shareMode = "SELECT * FROM t AS a WHERE a.id = ? LIMIT ? OFFSET ? LOCK IN SHARE MODE";
        SQLStatement stmt = SQLParserDelegate.parse(shareMode);
        select = (DMLSelectStatement) stmt;
        assertEquals(DMLSelectStatement.LockMode.LOCK_IN_SHARE_MODE, select.getOption().lockMode);
        // The alias keeps its case, a, unlike names read through getIdTextUpUnescape.
        assertEquals("a", ((TableRefFactor) select.getTables().getTableReferenceList().get(0)).getAlias());
        // The LIMIT ? OFFSET ? form prints back unchanged, so input and expected text are the
        // same.
        roundTrip(shareMode, shareMode);
    }
}
