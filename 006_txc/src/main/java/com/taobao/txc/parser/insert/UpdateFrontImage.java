/*
 * Captures row images around an UPDATE. buildFrontImage picks a rule from the SQL hint, then the
 * context, then the SET clause. It then either reads the affected rows with a SELECT ... FOR
 * UPDATE built on the statement's own WHERE text, or, when the WHERE names the primary key or
 * every column of a unique key, builds a one-line image from those key values without querying.
 * getBeforeImage re-reads the rows listed in that front image by primary key into the rear image.
 * Every builder method appends to one shared output buffer, so each caller records the buffer
 * length first and returns only what it added.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.a.f.b.e.B;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.core.context.TxcContext2;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.util.sql.SqlSplitter;
import com.taobao.txc.parser.hint.HintParser;
import com.taobao.txc.parser.visitor.api.SqlVisitor2;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.PreparedStatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as both the SQL builder and the visitor passed to each parsed node's a(this) call, so
 * visiting a node writes that node's SQL text into the shared output buffer.
 */
public class UpdateFrontImage extends BaseSqlBuilder implements SqlVisitor2 {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * Set to true only in fetchFrontImage, after its checks pass; isCommitOnSuccess reports it.
     */
    private boolean commitOnSuccess = false;
    /**
     * Set to true only when buildFrontImage built the image from WHERE key values without locking;
     * fetchFrontImage requires it on the commit-on-success path.
     */
    private boolean frontImageReady = false;

    public UpdateFrontImage(UpdateParseResult stmt) {
        super(stmt);
    }

    private w getUpdateStatement() {
        return (w)((UpdateParseResult)getParseResult()).getStatement();
    }

    /**
     * Visiting the whole w node writes nothing; buildUpdateSql instead renders the statement piece
     * by piece.
     */
    @Override
    public void a(w update) {
        // nothing to do
    }

    /**
     * Rebuilds the UPDATE as the header with its SET list, then WHERE, then the f() and g() parts,
     * and returns only the text it appended.
     */
    public String buildUpdateSql() throws SQLException {
        StringBuilder sb = getOutputBuilder();
        // The buffer may already hold earlier output, so the slice starts here.
        int start = sb.length();

        // UPDATE header
        w update = getUpdateStatement();
        buildUpdateHeader(update);

        // WHERE
        buildWhereClause(update.e(), null);
        // optional clauses
        appendOptionalClause(update.f());
        appendTargetClause(update.g());

        return sb.substring(start);
    }

    @Override
    public String getSql() throws SQLException {
        return buildUpdateSql();
    }

    @Override
    public String getWhereSql(TxcStatement stmt) {
        // Produces the same tail as buildUpdateSql without the header; buildFrontImage appends it
        // to a SELECT prefix so the read reuses the UPDATE's own condition text.
        w update = getUpdateStatement();
        StringBuilder sb = getOutputBuilder();
        int start = sb.length();
        // WHERE
        buildWhereClause(update.e(), null);
        // optional clauses
        appendOptionalClause(update.f());
        appendTargetClause(update.g());

        String whereSql = sb.substring(start);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("whereSqlAppender:" + whereSql);
        }
        return whereSql;
    }

    /**
     * Resolves a rule from SET assignments of the form c1 = c1 - N or c1 = c1 + N.
     * Returns null when the assignments do not fit.
     */
    private String resolveRule(TxcStatement stmt) {
        String rule = null;

        // Sorts every SET assignment into matched or unmatched; the rule is built from the matched
        // ones only.
        List<com.a.a.a.c.b> assignments = getUpdateStatement().d();
        List<com.a.a.a.c.b> matchedAssigns = new ArrayList<com.a.a.a.c.b>();
        List<com.a.a.a.c.b> unmatchedAssigns = new ArrayList<com.a.a.a.c.b>();
        boolean matched = true;
        for (com.a.a.a.c.b assignElem : assignments) {
            // Despite its name, this holds the assigned value expression, the right side of the
            // assignment.
            c_2 colName = (c_2)assignElem.b();
            // SET c1 = c1 - N or SET c1 = c1 + N
            if (colName instanceof com.a.a.a.a.a.a.a || colName instanceof com.a.a.a.a.a.a.g) {
                // must be same field name
                c_2 expr = ((com.a.a.a.a.a.a.b) colName).c();
                // An assignment matches when its value is an a or g node whose c() is a constant h
                // or a parameter g, and whose b() is a column whose text equals the target column
                // under SqlSplitter.equals. For example, stock = stock - 1 matches, but stock =
                // other - 1 does not.
                if (expr instanceof com.a.a.a.a.a.f.c.h || expr instanceof com.a.a.a.a.a.f.g) {
                    if (((com.a.a.a.a.a.a.b) colName).b() instanceof com.a.a.a.a.a.f.d
                            && SqlSplitter.equals(((com.a.a.a.a.a.f.d) assignElem.a()).e(),
                            ((com.a.a.a.a.a.f.d) ((com.a.a.a.a.a.a.b) colName).b()).e())) {
                        matchedAssigns.add(assignElem);
                    } else {
                        unmatchedAssigns.add(assignElem);
                    }
                } else {
                    unmatchedAssigns.add(assignElem);
                }
            } else {
                unmatchedAssigns.add(assignElem);
            }
        }

        // With no matched assignment there is no rule. With a mix, the rule survives if the
        // hot-data strategy is "ignore" (in any letter case); otherwise every unmatched value must
        // be a B node.
        if (matchedAssigns.size() == 0) {
            matched = false;
        } else if (unmatchedAssigns.size() > 0) {
            String hotdataStrategy =
                    ConfigManager.getInstance().getHotDataStrategy(TxcContext2.getConfigKey());
            boolean ignoreHotdata = hotdataStrategy != null && "ignore".equalsIgnoreCase(hotdataStrategy);
            if (!ignoreHotdata) {
                for (com.a.a.a.c.b assignElem : unmatchedAssigns) {
                    c_2 expr = (c_2) assignElem.b();
                    if (!(expr instanceof B)) {
                        matched = false;
                    }
                }
            }
        }

        if (matched) {
            // Joins the matched assignments with ", ". For example, SET a = a + 2, b = b - ? with
            // 3 bound to the parameter gives "a = a + 2, b = b - 3".
            StringBuffer strElem = new StringBuffer();
            boolean matchFirst = true;
            for (com.a.a.a.c.b assignElem : matchedAssigns) {
                com.a.a.a.a.a.f.d colName = (com.a.a.a.a.a.f.d) assignElem.a(); // column
                c_2 expr = (c_2) assignElem.b(); // colname - 1/+1/-N/+N
                if (!matchFirst) {
                    strElem.append(", ");
                }
                // Uses the column text exactly as parsed, so backticks stay in the rule.
                strElem.append(colName.e());

                strElem.append(" = ");
                if (expr instanceof com.a.a.a.a.a.a.a) {
                    com.a.a.a.a.a.a.a opMinus = (com.a.a.a.a.a.a.a) expr;
                    strElem.append(colName.e());
                    strElem.append(" - ");
                    c_2 appName = opMinus.c();
                    if (appName instanceof com.a.a.a.a.a.f.c.h) {
                        strElem.append(((com.a.a.a.a.a.f.c.h)opMinus.c()).b());
                    } else if (appName instanceof com.a.a.a.a.a.f.g) {
                        // this is a PS
                        if (!(stmt instanceof PreparedStatementWrapper)) {
                            // A parameter on a statement that is not a PreparedStatementWrapper
                            // has no readable value, so the whole rule becomes null rather than
                            // partial.
                            return null;
                        }
                        int position = ((com.a.a.a.a.a.f.g)appName).b();
                        // Reads the bound value at the parsed parameter position, passing 1 as the
                        // second argument.
                        Object value = ((PreparedStatementWrapper)stmt).getParamValue(position, 1);
                        strElem.append(value);
                    }
                } else if (expr instanceof com.a.a.a.a.a.a.g) {
                    com.a.a.a.a.a.a.g opPlus = (com.a.a.a.a.a.a.g) expr;
                    strElem.append(colName.e());
                    strElem.append(" + ");
                    c_2 appName = opPlus.c();
                    if (appName instanceof com.a.a.a.a.a.f.c.h) {
                        strElem.append(((com.a.a.a.a.a.f.c.h)opPlus.c()).b());
                    } else if (appName instanceof com.a.a.a.a.a.f.g) {
                        // this is a PS
                        if (!(stmt instanceof PreparedStatementWrapper)) {
                            return null;
                        }
                        int position = ((com.a.a.a.a.a.f.g)appName).b();
                        Object value = ((PreparedStatementWrapper)stmt).getParamValue(position, 1);
                        strElem.append(value);
                    }
                }

                if (matchFirst) {
                    matchFirst = false;
                }
            }
            rule = strElem.toString();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resovled RULE: " + rule + " for SQL: " + getParseResult().getSql());
            }
        }

        return rule;
    }

    /**
     * Turns "`id`" into "id"; null and unquoted names are returned unchanged. Column names are
     * compared with it against table metadata.
     */
    private String stripBackticks(String colName) {
        if (colName == null) {
            return colName;
        }
        if (colName.startsWith("`") && colName.endsWith("`")) {
            return colName.substring(1, colName.length()-1);
        }
        return colName;
    }

    @Override
    public TxcTable getFrontImage(TxcStatement stmt) throws SQLException {
        // Passing ruleFirst=false always takes the full SELECT ... FOR UPDATE path.
        return fetchFrontImage(stmt, false);
    }

    @Override
    public TxcTable fetchFrontImage(TxcStatement stmt, boolean ruleFirst) throws SQLException {
        // The checks below run after the image is built, so when they throw, the image and any
        // locking read already exist.
        TxcTable txcTable = buildFrontImage(stmt, ruleFirst);
        // check COMMIT_ON_SUCCESS
        w update = getUpdateStatement();
        if (update.h()) {
            if (!update.i()) {
                throw new SQLException("Not Support working on COMMIT_ON_SUCCESS without ROLLBACK_ON_FAIL.");
            }
            // hasFrontImage is true only for the key-derived, non-locking image, so
            // commit-on-success requires that path.
            if (!hasFrontImage()) {
                throw new SQLException("Not Support working on COMMIT_ON_SUCCESS without TXC[HOT_DATA_PATTERN] matched.");
            }
            commitOnSuccess = true;
        }

        return txcTable;
    }

    public TxcTable buildFrontImage(TxcStatement stmt, boolean ruleFirst) throws SQLException {
        // rule from SQL hint
        String rule = HintParser.extractRule(getParseResult().getSql());
        if (rule == null || rule.length() == 0) { // rule from context
            rule = TxcContext.getRule();
        }
        if (rule == null || rule.length() == 0) { // rule from SET clause
            rule = resolveRule(stmt);
        }

        String selectSql = null;
        boolean lock = true;
        List<com.a.a.a.a.a.c.b> validKeyElems = new ArrayList<com.a.a.a.a.a.c.b>();
        // The key-based path needs both a rule and ruleFirst; applyRule runs before the WHERE is
        // inspected.
        if (rule != null && ruleFirst) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("rule:" + rule);
            }
            applyRule(rule);
            c_2 where = getUpdateStatement().e();
            boolean pkValid = false;
            boolean ukValid = false;
            Map<String, Map<String, TxcField>> ukmap = getTableMeta().getUniqueKeyColumns();
            Map<String, Map<String, String>> ukdefs = getTableMeta().getUniqueIndexes();
            String pkName = getTableMeta().getPkName();
            // Only a WHERE of type d.a is scanned. Each c.b child whose b() is a column is checked
            // against the primary key first, then against the unique-key column names.
            if (where instanceof com.a.a.a.a.a.d.a) {
                for (int i=0; i < ((com.a.a.a.a.a.d.a) where).b(); i++) {
                    c_2 elem = ((com.a.a.a.a.a.d.a)where).a(i);
                    if (elem instanceof com.a.a.a.a.a.c.b) {
                        c_2 orgElem = ((com.a.a.a.a.a.c.b)elem).b();
                        if (orgElem instanceof com.a.a.a.a.a.f.d) {
                            String colname = stripBackticks(((com.a.a.a.a.a.f.d)orgElem).e());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("checking where column: " + colname);
                            }
                            // A primary-key hit replaces any unique-key columns already collected
                            // and ends the scan, so the image then holds just that one column.
                            if (pkName.equalsIgnoreCase(colname)) {
                                pkValid = true;
                                validKeyElems.clear();
                                validKeyElems.add((com.a.a.a.a.a.c.b) elem);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(colname + " is PK.");
                                }
                                break;
                            } else {
                                Set<String> ukfields = ukmap.keySet();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("checking UKs: " + ukfields);
                                }
                                // Every matching unique-key column is collected, because a
                                // composite key needs all its columns present.
                                for (String ukname : ukfields) {
                                    if (ukname.equalsIgnoreCase(colname)) {
                                        ukValid = true;
                                        validKeyElems.add((com.a.a.a.a.a.c.b) elem);
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug(colname + " is UK.");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // UK can only be used when there is no PK in the where clause
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + pkName + "]pkFound: " + pkValid + " ukFound: " + ukValid);
                LOGGER.debug("UK define: " + ukdefs);
            }
            // Unique keys are used only if some index in ukdefs has every column among the
            // collected elements. For example, with index (a, b), WHERE a = 1 AND b = 2 qualifies,
            // while WHERE a = 1 alone clears the list.
            if (!pkValid && ukValid) {
                boolean matchUK = false;
                for (Map.Entry<String, Map<String, String>> ukdef : ukdefs.entrySet()) {
                    // Whether UK define matched
                    String ukname = ukdef.getKey();
                    Set<String> fields = ukdef.getValue().keySet();
                    boolean matched = true;
                    for (String field : fields) {
                        boolean findMatched = false;
                        for (com.a.a.a.a.a.c.b keyElem : validKeyElems) {
                            String fieldname = stripBackticks(((com.a.a.a.a.a.f.d)keyElem.b()).e());
                            if (field.equalsIgnoreCase(fieldname)) {
                                findMatched = true;
                                break;
                            }
                        }
                        if (!findMatched) {
                            matched = false;
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(field + "/" + ukname + " is NOT included.");
                            }
                            break;
                        }
                    }
                    if (matched) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Just match UK " + ukname);
                        }
                        matchUK = true;
                        break;
                    }
                }
                // remove all if not every column of a UK is included
                if (!matchUK) {
                    validKeyElems.clear();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Not ALL UK columns included.");
                    }
                }
            }
            // Any surviving key column lets the image be built without a query; otherwise
            // buildSelectSql(true) supplies the prefix for the locking read.
            if (validKeyElems.size() > 0) {
                lock = false;
            } else {
                selectSql = buildSelectSql(true);
            }
        } else {
            // Without a rule, or with ruleFirst false, the prefix comes from buildFullSelectSql.
            selectSql = buildFullSelectSql();
        }

        // lock or not
        if (lock) {
            // select from $table where $where FOR UPDATE
            setFrontImage(selectFrontImage(stmt, selectSql
                    + getWhereSql(stmt)
                    + " FOR UPDATE"));
        } else {
            // build the image from the key values of the where clause, no FOR UPDATE
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Generating FrontImage without locking ...");
            }
            // Builds one line with one field per key condition. Each field's type comes from the
            // table metadata and its value from a constant, a hex literal or a bound parameter;
            // any other value kind leaves the value null.
            TxcTable frontImage = newTxcTable();
            TxcLine frontImageLine = new TxcLine();
            for (com.a.a.a.a.a.c.b where : validKeyElems) {
                String columnName = ((com.a.a.a.a.a.f.d) where.b()).e();
                int columnType = getTableMeta().getColumnMeta(columnName).getDataType();
                Object value = null;
                c_2 elem = where.c();
                if (elem instanceof com.a.a.a.a.a.f.c.h) { // const
                    value = ((com.a.a.a.a.a.f.c.h) elem).b();
                } else if (elem instanceof com.a.a.a.a.a.f.c.i) { // hex
                    value = ((com.a.a.a.a.a.f.c.i) elem).c();
                } else if (elem instanceof com.a.a.a.a.a.f.g) { // param
                    int position = ((com.a.a.a.a.a.f.g) elem).b();
                    // Parameter values are read at the position stored in the parsed node, passing
                    // 1 as the second argument, as in resolveRule.
                    value = ((PreparedStatementWrapper) stmt).getParamValue(position, 1);
                }
                TxcField keyField = new TxcField();
                keyField.setName(columnName);
                keyField.setType(columnType);
                keyField.setValue(value);
                frontImageLine.addField(keyField);
            }
            frontImage.addLine(frontImageLine);
            setFrontImage(frontImage);
            // Marks the image as key-derived, which fetchFrontImage checks through hasFrontImage.
            frontImageReady = true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Generated FrontImage: " + getCurrentFrontImage());
        }
        return getCurrentFrontImage();
    }

    @Override
    public TxcTable getBeforeImage(TxcStatement stmt) throws SQLException {
        // When a preset image exists, this returns null and leaves the rear image untouched.
        if (getPresetImage() != null) {
            return null; // no need to do anything
        }

        // An empty front image yields an empty rear image without running a query.
        if (getCurrentFrontImage().getLineCount() == 0) {
            setRearImage(newTxcTable());
        } else {
            // select from $table by the keys of the front image
            setRearImage(selectRearImage(stmt, buildFullSelectSql() + buildPkCondition(getCurrentFrontImage())));
        }

        return getRearImage();
    }

    /**
     * The leading space separates the clause from the preceding text. The return value is the
     * whole buffer, not just the clause, and the callers here ignore it.
     */
    String appendOptionalClause(b_2 opClause) {
        StringBuilder sb = getOutputBuilder();
        if (opClause != null) {
            sb.append(' ');
            opClause.a(this);
        }
        return sb.toString();
    }

    /**
     * Works like appendOptionalClause, but for the g() part of the statement.
     */
    String appendTargetClause(com.a.a.a.a.b.d targetClause) {
        StringBuilder sb = getOutputBuilder();
        if (targetClause != null) {
            sb.append(' ');
            targetClause.a(this);
        }
        return sb.toString();
    }

    /**
     * Writes "UPDATE ", then "LOW_PRIORITY " when a() is true and "IGNORE " when b() is true, then
     * the table name from the parse result. Each assignment is rendered by visiting its column and
     * its value, giving e.g. "UPDATE t SET a = a - 1".
     */
    String buildUpdateHeader(w update) throws SQLException {
        StringBuilder sb = getOutputBuilder();
        sb.append("UPDATE ");
        if (update.a()) {
            sb.append("LOW_PRIORITY ");
        }
        if (update.b()) {
            sb.append("IGNORE ");
        }
        sb.append(getParseResult().getTableName());
        sb.append(" SET ");

        boolean first = true;
        for (com.a.a.a.c.b element : update.d()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            ((com.a.a.a.a.a.f.d) element.a()).a(this);
            sb.append(" = ");
            ((c_2)element.b()).a(this);
        }
        return sb.toString();
    }

    /**
     * With a condition, writes " WHERE cond", adding " AND extra" when mustAppend is non-empty.
     * Without one, writes " WHERE extra" or nothing. Every caller here passes null for mustAppend.
     */
    String buildWhereClause(c_2 whereExpr, String mustAppend) {
        StringBuilder sb = getOutputBuilder();
        if (whereExpr != null) {
            sb.append(" WHERE ");
            whereExpr.a(this);
            if (null != mustAppend && !mustAppend.isEmpty()) {
                sb.append(" AND ");
                sb.append(mustAppend);
            }
        } else if (null != mustAppend && !mustAppend.isEmpty()) {
            sb.append(" WHERE ");
            sb.append(mustAppend);
        }
        return sb.toString();
    }

    @Override
    public boolean isCommitOnSuccess() {
        return commitOnSuccess;
    }

    @Override
    public boolean hasFrontImage() {
        return frontImageReady;
    }
}
