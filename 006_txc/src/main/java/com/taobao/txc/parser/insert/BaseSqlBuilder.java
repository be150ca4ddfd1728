package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.f.d;
import com.a.a.a.a.a.f.g;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.sqlimage.AbstractImageParser;
import com.taobao.txc.parser.sqlimage.api.StatementParser;
import com.taobao.txc.parser.sqlimage.api.TableInfo;
import com.taobao.txc.resourcemanager.MessageMergeManager;

/**
 * Base for the SQL builders that render a statement on a single table.
 */
public abstract class BaseSqlBuilder extends AbstractImageParser implements
	StatementParser {

    private final SqlStatement context;

    public BaseSqlBuilder(SqlStatement context) {
	this.context = context;
    }

    @Override
    public TableInfo getTableInfo() {
	return context;
    }

    @Override
    public void a(g paramMarker) {
	// The marker is rendered with the value bound in parameter set 1, not as "?".
	try {
	    // writes the bound value of the parameter marker
	    ValueConditionWriter.appendValue(getParamValue(paramMarker.b(), 1),
		    builder);

	} catch (Throwable e) {
	    // The visitor method declares no checked exceptions, so every failure is rethrown wrapped.
	    throw TxcException.wrap(e);
	}

    }

    @Override
    public void a(d column) {
	try {
	    // The keyword lookup uses the upper-cased name, so the keyword set must hold upper-case
	    // entries. When the set is null, nothing is quoted.
	    String tableName = getTableInfo().getName();
	    // table names that are keywords get quoted
	    if (MessageMergeManager.keywords != null
		    && MessageMergeManager.keywords.contains(tableName
			    .toUpperCase()))
		builder.append("`").append(tableName).append("`");
	    else
		builder.append(tableName);
	    builder.append(".");
	    // The column name is appended unquoted, even when it is a keyword.
	    builder.append(column.e());
	} catch (Throwable e) {
	    throw TxcException.wrap(e);
	}
    }

}
