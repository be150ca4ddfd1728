package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * DELETE under read-committed isolation. The images, write keys and undo log are those of
 * AtExecutorRC, which handles DELETE as it is.
 */
public class DeleteRC<T> extends AtExecutorRC<T> {

	/**
	 * Only a constructor. Every step of a read-committed DELETE runs in AtExecutorRC, so changes
	 * there apply here too.
	 */
	public DeleteRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}
}
