package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

/**
 * Marks a visitor as one for update statements. The defaults describe an update without the
 * hot-data handling: the front image is read as for any statement, and neither commit-on-success
 * nor hot-data resolution is on. A visitor that supports them overrides these.
 */
public interface ITxcUpdateVisitor extends ITxcVisitor{

	/**
	 * Front image for an update executed by the AT executor; forUpdate says the rows are read for
	 * an update that follows in the same transaction.
	 */
	default TxcTable executeAndGetFrontImage(ITxcStatement txcStmt, boolean forUpdate) throws SQLException {
		return executeAndGetFrontImage(txcStmt);
	}

	/**
	 * True when the branch is registered and its undo log written before the statement runs, so
	 * it commits as soon as the statement succeeds.
	 */
	default boolean isCommitOnSuccess() {
		return false;
	}

	/**
	 * True when the statement updates one hot row whose lock was resolved beforehand, so no rear
	 * image is needed.
	 */
	default boolean isHotDataResolved() {
		return false;
	}
}
