package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * UPDATE under read-uncommitted isolation. The images and undo log are those of AtExecutorUnRC,
 * which handles UPDATE as it is.
 */
public class UpdateUnRC<T> extends AtExecutorUnRC<T> {

	/**
	 * Adds nothing of its own: every argument goes unchanged to AtExecutorUnRC, so an UPDATE takes
	 * that class's path.
	 */
	public UpdateUnRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}
}
