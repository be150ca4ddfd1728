package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

public interface ITxcVisitor {
	
	public ITxcSQLExplain getSQLExplain() throws SQLException;
	
	public void setTxcStatement(ITxcStatement txcStmt)throws SQLException;
	
	/**
	 * Runs the statement with the given transaction id and returns a table of rows, named front as
	 * against the rear image taken after execution.
	 */
	public TxcTable executeFront(ITxcStatement txcStmt, String txcXid)throws SQLException;
	
	/**
	 * Counterpart of executeFront, giving the rear image for the same transaction id.
	 */
	public TxcTable executeRear(ITxcStatement txcStmt, String txcXid)throws SQLException;
	
	/**
	 * The front image is the row state before the statement runs; getFrontImage and setFrontImage
	 * hold it between calls.
	 */
	public TxcTable executeAndGetFrontImage(ITxcStatement txcStmt) throws SQLException;
	public TxcTable getFrontImage()throws SQLException;
	public void setFrontImage(TxcTable frontImage)throws SQLException;
	
	/**
	 * The rear image is the row state after the statement runs, kept by getRearImage and
	 * setRearImage.
	 */
	public TxcTable executeAndGetRearImage(ITxcStatement txcStmt) throws SQLException;
	public TxcTable getRearImage()throws SQLException;
	public void setRearImage(TxcTable rearImage)throws SQLException;
	
	
	public String getUserSql0()throws SQLException;
	
	public String getSelectSql()throws SQLException;
		
	/**
	 * Two overloads: one builds the condition from the statement, the other from rows already held
	 * in a table.
	 */
	public String getWhereCondition(ITxcStatement txcStmt)throws SQLException;
	
	public String getWhereCondition(TxcTable table)throws SQLException;
	
	public String getRollbackRule()throws SQLException;

	/**
	 * The bound value of placeholder paraIndex in parameter row valueIndex (both 1-based) of a
	 * prepared statement.
	 */
	public Object getParameterValue(int paraIndex, int valueIndex) throws SQLException;

	/**
	 * Number of parameter rows (batch rows) bound to the statement; 0 for a plain statement.
	 */
	public int getParaRow() throws SQLException;

	/**
	 * Number of placeholders of the statement; 0 for a plain statement.
	 */
	public int getParaCount() throws SQLException;

	/**
	 * SELECT over all columns of the table, or only its primary key when onlyKeys is true.
	 */
	public String getSelectSql(boolean onlyKeys) throws SQLException;

}
