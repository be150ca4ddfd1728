/*
 * Abstract SQL visitor that builds the statements used to capture row images around a
 * data-changing statement, and holds those images. It builds a SELECT over the target table's
 * columns (or only its primary keys) and a WHERE clause that picks out the captured lines by
 * primary key. executeFront and executeRear run such SQL and return the rows as a TxcTable, which
 * callers store through setFrontImage and setRearImage. Table metadata comes from TxcMetaCache
 * through the current statement's connection, so setTxcStatement must be called before any method
 * that needs metadata. The SELECT text is built in the buffer inherited from the superclass, which
 * each build clears first.
 */
package com.taobao.txc.parser.visitor;

import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.algorithm.IntKeyScopeMerge;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.parser.visitor.cobar.TxcObjectWapper;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class BaseVisitor extends
        MySQLOutputASTVisitor
        implements ITxcVisitor {
    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * Both images start as empty tables, so the getters return a non-null table until a setter
     * stores something else.
     */
    private String rollbackRule       = null;
    private TxcTable frontImage = new TxcTable();
    private TxcTable rearImage  = new TxcTable();

    private ITxcStatement      txcStatement    = null;

    /**
     * Range merging of key values is tried only when a table has strictly more lines than this; it
     * is static, so it applies to every visitor.
     */
    private static int MIN_RECORDS_TO_MERGE = 1000;

    public ITxcStatement getTxcStatement() {
        return txcStatement;
    }

    @Override
    public void setTxcStatement(ITxcStatement txcStatement) {
        this.txcStatement = txcStatement;
    }

    /**
     * @param paraIndex row
     * @param valueIndex value
     * @return parameter object
     * @throws SQLException 
     */
    public Object getParameterValue(int paraIndex, int valueIndex) throws SQLException {
        ITxcStatement iTxcStatement = getTxcStatement();
        if (iTxcStatement instanceof ITxcPrepareStatement) {
            return ((ITxcPrepareStatement) iTxcStatement).getParameterValue(paraIndex, valueIndex);
        }
        throw new SQLException("param invalid paraIndex:" + paraIndex + " valueIndex:" + valueIndex);
    }

    /**
     * Number of parameter rows of a prepared statement; 0 for a plain statement.
     * 
     * @return parameter row count
     * @throws SQLException
     */
    public int getParaRow() throws SQLException {
        ITxcStatement iTxcStatement = getTxcStatement();
        if (iTxcStatement instanceof ITxcPrepareStatement) {
            return ((ITxcPrepareStatement) getTxcStatement()).getParaRow();
        } else {

            return 0;
        }
    }

    /**
     * The empty StringBuilder handed to the superclass is the output buffer of the inherited MySQL
     * output visitor.
     */
    public BaseVisitor() {
        super(new StringBuilder());
    }

    /**
     * Metadata for the new table comes from this visitor's own statement, while the rows are read
     * by running sql on the connection of st, so both must point at the same table.
     */
    private TxcTable execute(ITxcStatement st, String sql) throws SQLException {
        TxcTable table = this.newTxcTable();
        table.addLines(st.getTxcConnection(), sql);
        return table;
    }

    @Override
    public TxcTable executeFront(ITxcStatement st, String sql) throws SQLException {
        try {
            return execute(st, sql);
        } finally {
            logger.info(String.format("[get front image] [%d] [%s] [%s]", TxcContext.getTransactionId(),
                                                                          sql, st.getRtFromStart()));
        }
    }
    
    @Override
    public TxcTable executeRear(ITxcStatement st, String sql) throws SQLException {
        try {
            return execute(st, sql);
        } finally {
            logger.info(String.format("[get rear image] [%d] [%s] [%s]", TxcContext.getTransactionId(),
                                                                         sql, st.getRtFromStart()));
        }
    }

    @Override
    public void setFrontImage(TxcTable table) throws SQLException {
        frontImage = table;
    }

    @Override
    public void setRearImage(TxcTable table) throws SQLException {
        rearImage = table;
    }

    @Override
    public TxcTable getFrontImage() {
        return frontImage;
    }

    @Override
    public TxcTable getRearImage() {
        return rearImage;
    }

    @Override
    public String getRollbackRule() {
        return this.rollbackRule;
    }

    public void setRollbackRule(String rollbackRule) {
        this.rollbackRule = rollbackRule;
    }

    @Override
    public String getWhereCondition(TxcTable table) throws SQLException {
        StringBuilder appender = new StringBuilder();
        Map<String, TxcColumnMeta> tableKeys = getTableMeta().getPrimaryKeyMap();
        if (tableKeys.size() <= 0) {
            throw new SQLException("table[" + getTableMeta().getTableName() + "] should has prikey, contact DBA please.");
        }
        List<TxcLine> lines = table.getLinesList();
        if (lines.size() > 0 ) {
            appender.append(" WHERE ");
        }
        boolean canMergeId = false;
        String pkName = null;
        TxcColumnMeta pk = null;
        // Range merging is tried only above 1000 lines, and only when the primary key is a single
        // column, which must be BIGINT, INTEGER, SMALLINT or TINYINT. Otherwise, each line
        // gets its own key equality.
        if( lines.size() > MIN_RECORDS_TO_MERGE && tableKeys.size() == 1 ) {
            // With exactly one key, the first map key is the key column; an empty name leaves
            // merging off.
            Iterator<String> it = tableKeys.keySet().iterator();
            if( it.hasNext() ) {
                pkName = it.next();
                if( !StringUtils.isEmpty(pkName) ) {
                    pk = tableKeys.get(pkName);
                    int type = pk.getDataType();
                    if (type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT) {
                        canMergeId = true;
                    }
                }
            }
        }
        if (canMergeId) {
            // Each line's integer key value is fed to the merger, and its text is appended
            // straight after " WHERE ".
            IntKeyScopeMerge intKeyScopeMerge = new IntKeyScopeMerge(pkName.toUpperCase());

            for (int i = 0; i < lines.size(); i++) {
                TxcLine line = lines.get(i);
                List<TxcField> fields = line.getFieldsList();
                if (fields == null) {
                    continue;
                }
                this.appendKeyScope(pkName, pk, fields, intKeyScopeMerge);
            }
            appender.append(intKeyScopeMerge.toString());
        } else {
            // Lines are joined with OR and each line's key columns with AND, for example two lines
            // of a two-column key give "a=1 AND b=2 OR a=3 AND b=4". No parentheses are added,
            // because AND binds tighter than OR in SQL.
            boolean bOrFlag = true;
            for (int i = 0; i < lines.size(); i++) {
                TxcLine line = lines.get(i);
                List<TxcField> fields = line.getFieldsList();
                if (fields == null) {
                    continue;
                }
                if (bOrFlag) {
                    bOrFlag = false;
                } else {
                    appender.append(" OR ");
                }
                this.printKeyList(tableKeys, fields, appender);
            }
        }

        return appender.toString();
    }

    /**
     * Looks for the field whose name matches pkName, ignoring case, and inserts its value as a
     * long, then stops. A null or non-Number value throws a TxcException that reports the type,
     * name, value class and value. A line without a matching field adds nothing.
     */
    private void appendKeyScope(String pkName, TxcColumnMeta pk, List<TxcField> fields, IntKeyScopeMerge intKeyScopeMerge ) throws SQLException {
        for (int i = 0; i < fields.size(); i++) {
            TxcField field = fields.get(i);
            if( pkName.equalsIgnoreCase( field.getName() ) ) {
                int type = pk.getDataType();
                if (type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT) {
                    if( field.getValue() != null && field.getValue() instanceof Number ) {
                        intKeyScopeMerge.insert( ((Number)field.getValue()).longValue() );
                        break;
                    }
                } 
                throw new TxcException( String.format("failed to merge pk type=%d, field.name=%s, field.value.type=%s, field.value=%s", 
                        type, field.getName().toUpperCase(),
                        field.getValue() == null ? null : field.getValue().getClass().toString(), field.getValue() ) );
            }
        }
    }

    /**
     * Each call goes through TxcMetaCache with this visitor and the current statement's
     * connection; with no statement set, this throws a NullPointerException.
     */
    public TxcTableMeta getTableMeta() throws SQLException {
        TxcTableMeta meta = TxcMetaCache.getTableMeta(this, getTxcStatement().getTxcConnection());
        return meta;
    }

    @Override
    public String getSelectSql() throws SQLException {
        return getSelectSql(false);
    }

    /**
     * Builds a SELECT over the columns (or only the primary keys) of the target table.
     * @return select statement
     * @throws SQLException 
     */
    public String getSelectSql( boolean onlyKeys ) throws SQLException {
        StringBuilder selectSqlAppender = this.getNullSqlAppenderBuilder();
        selectSqlAppender.append("SELECT ");
        selectSqlAppender.append(this.printColumns(onlyKeys));
        selectSqlAppender.append(" FROM ");
        String tableName = this.getSQLExplain().getTableName();
        if (RmRpcClient.tableKeywords != null && RmRpcClient.tableKeywords.contains(tableName.toUpperCase())) {
            selectSqlAppender.append("`").append(tableName).append("`");
        } else {
            selectSqlAppender.append(tableName);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("selectSqlAppender:" + selectSqlAppender.toString());
        }
        return selectSqlAppender.toString();
    }
    
    /**
     * Each column is qualified with the table name, quoted by the same keyword rule, and columns
     * are joined by commas, as in t.id,t.name. The order follows the iteration order of the
     * metadata map.
     */
    protected String printColumns( boolean onlyKeys ) throws SQLException {
        StringBuilder appender = new StringBuilder();
        Collection<TxcColumnMeta> list;
        if( onlyKeys )
            list = this.getTableMeta().getPrimaryKeyMap().values();
        else
            list = this.getTableMeta().getAllColumns().values();
        boolean isFst = true;
        for (Object o : list) {
            if (isFst) {
                isFst = false;
            } else {
                if (o instanceof TxcColumnMeta) {
                    appender.append(",");
                }
            }
            String tableName = getSQLExplain().getTableName();
            if (RmRpcClient.tableKeywords != null && RmRpcClient.tableKeywords.contains(tableName.toUpperCase())) {
                appender.append("`").append(tableName).append("`.");
            } else {
                appender.append(tableName).append(".");
            }
            appender.append(((TxcColumnMeta) o).getColumnName());
        }
        return appender.toString();
    }

    /**
     * Returns the inherited buffer after emptying it rather than a new builder, so any text
     * already in it is lost and every caller shares it.
     */
    protected StringBuilder getNullSqlAppenderBuilder() {
        StringBuilder appender = this.appendable;
        appender.delete(0, appender.length());
        return appender;
    }

    /**
     * Copies name, alias and schema from the cached metadata, so the table describes the same
     * target as the generated SQL.
     */
    protected TxcTable newTxcTable() throws SQLException {
        TxcTableMeta meta = getTableMeta();
        TxcTable table = new TxcTable();
        table.setTableMeta(meta);
        table.setTableName(meta.getTableName());
        table.setAlias(meta.getAlias());
        table.setSchemaName(meta.getSchemaName());
        return table;
    }

    /**
     * A field counts as a key only if its upper-case name is a key in tableKeys, so the key map
     * must use upper-case names. Each value is written by TxcObjectWapper.appendParamMarkerObject.
     */
    private void printKeyList(Map<String, TxcColumnMeta> tableKeys, List<TxcField> fields, StringBuilder appender)
                                                                                                throws SQLException {
        boolean bAndFlag = true;
        for (int i = 0; i < fields.size(); i++) {
            TxcField field = fields.get(i);
            if (tableKeys.containsKey(field.getName().toUpperCase())) {
                if (bAndFlag) {
                    bAndFlag = false;
                } else {
                    appender.append(" AND ");
                }
                appender.append(field.getName()).append("=");
                TxcObjectWapper.appendParamMarkerObject(field.getValue(), appender);
            }
        }
    }
}
