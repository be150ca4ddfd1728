package com.taobao.txc.parser.insert;

import com.taobao.txc.common.exception.TxcUnSupportException;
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
     * Every method below throws TxcUnSupportException for SELECT. Only getTableInfo and the
     * inherited rendering callbacks work.
     */
    @Override
    public TxcTable fetchTableImage(TxcStatement statement) {
	throw new TxcUnSupportException();
    }

    @Override
    public TxcTable fetchPkTable(TxcStatement statement) {
	throw new TxcUnSupportException();
    }

    @Override
    public String getTableName() {
	throw new TxcUnSupportException();
    }

    @Override
    public String getSelectSql() {
	throw new TxcUnSupportException();
    }

    @Override
    public String buildSelectSql(boolean forUpdate) {
	throw new TxcUnSupportException();
    }

    @Override
    public String buildImageSql(TxcStatement stmt) {
	throw new TxcUnSupportException();
    }

}
