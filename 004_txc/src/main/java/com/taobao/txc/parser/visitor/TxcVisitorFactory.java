/*
 * Chooses the ITxcVisitor for a SQL string. The string is parsed into a TxcAstNode, and the node's
 * statement type picks the visitor class. DELETE, INSERT, INSERT ... ON DUPLICATE UPDATE and
 * UPDATE each get their own visitor. The two SELECT kinds get a select visitor, and every other
 * type gets the default one. A separate helper reports whether SQL only reads, using
 * SqlTypeParser.
 */
package com.taobao.txc.parser.visitor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.struct.SqlTypeParser;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cobar.DefaultVisitor;
import com.taobao.txc.parser.visitor.cobar.DeleteVisitor;
import com.taobao.txc.parser.visitor.cobar.InsertDupKeyVisitor;
import com.taobao.txc.parser.visitor.cobar.InsertVisitor;
import com.taobao.txc.parser.visitor.cobar.SelectVisitor;
import com.taobao.txc.parser.visitor.cobar.TxcAstNode;
import com.taobao.txc.parser.visitor.cobar.UpdateVisitor;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class TxcVisitorFactory {
    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * Classification is left wholly to SqlTypeParser.isReadSql.
     */
    public static boolean isQuerySql(String sql) {
        return SqlTypeParser.isReadSql(sql);
    }

    /**
     * Whether the tddl parser is used.
     * 
     * @return tddl resolver
     */
    public static boolean isTddlParser() {
        return false;
    }

    /**
     * 
     * @param sql sql
     * @return visitor
     * @throws SQLException 
     */
    public static ITxcVisitor getSqlVisitor(String sql) throws SQLException {
        ITxcVisitor v = null;

        if (isTddlParser()) {
            try {
                @SuppressWarnings("rawtypes")
                Class cls = Class.forName("com.taobao.txc.parser.visitor.tddl.TxcVisitorHelper");
                @SuppressWarnings("unchecked")
                Method m = cls.getDeclaredMethod("getTddlParserVisitor",
                        String.class);
                v = (ITxcVisitor) m.invoke(cls, sql);
            } catch (Exception e) {
                logger.error("", e.getMessage(), e);
            }
        }
        // Whenever no visitor has been produced by this point, the statement is parsed with
        // TxcAstNode and dispatched by type.
        if (v == null) {
            // cobar
            TxcAstNode node = new TxcAstNode(sql);
            v = getCobarParserVisitor(node);
        }

        return v;
    }

    /**
     * 
     * @param node parsed statement
     * @return visitor
     * @throws SQLException
     */
    private static ITxcVisitor getCobarParserVisitor(TxcAstNode node) throws SQLException {
        // The switch assumes getSqlType returns a non-null type. Any type not listed, including
        // any statement that is not a DML or SELECT, falls to DefaultVisitor.
        ITxcVisitor visit = null;
        switch (node.getSqlType()) {
            case DELETE:
                visit = new DeleteVisitor(node);
                break;
            case INSERT:
                visit = new InsertVisitor(node);
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                visit = new InsertDupKeyVisitor(node);
                break;
            case SELECT_FOR_UPDATE:
            case SELECT:
                if(StringUtils.isNotEmpty(TxcContext.getTxcHint())) {
                    visit = new SelectVisitor(node);
                } else {
                    visit = new DefaultVisitor(node);
                }
                visit = new SelectVisitor(node);
                break;
            case UPDATE:
                visit = new UpdateVisitor(node);
                break;
            default:
                visit = new DefaultVisitor(node);
                break;
        }
        return visit;
    }
}
