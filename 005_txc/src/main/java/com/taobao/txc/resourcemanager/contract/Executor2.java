/*
 * Generic contract: execute with variable arguments, return T, may throw SQLException.
 */
package com.taobao.txc.resourcemanager.contract;

import java.sql.SQLException;

public interface Executor2<T> {
	public T execute(Object ... args) throws SQLException;
}
