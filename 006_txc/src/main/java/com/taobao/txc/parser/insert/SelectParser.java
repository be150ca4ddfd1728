package com.taobao.txc.parser.insert;

import com.taobao.txc.common.exception.NotSupportedException;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

/**
 * Parser for SELECT statements; none of the image operations are supported.
 */
public class SelectParser extends BaseSqlBuilder {

    public SelectParser(SqlStatement sqlStatement) {
	super(sqlStatement);
    }

    /**
     * Every method below throws NotSupportedException for SELECT. Only getTableInfo and the
     * inherited rendering callbacks work.
     */
    @Override
    public TxcTable fetchTableImage(TxcStatement statement) {
	throw new NotSupportedException();
    }

    @Override
    public TxcTable fetchPkTable(TxcStatement statement) {
	throw new NotSupportedException();
    }

    @Override
    public String getTableName() {
	throw new NotSupportedException();
    }

    @Override
    public String getSelectSql() {
	throw new NotSupportedException();
    }

    @Override
    public String buildSelectSql(boolean forUpdate) {
	throw new NotSupportedException();
    }

    @Override
    public String buildImageSql(TxcStatement stmt) {
	throw new NotSupportedException();
    }

}
