/*
 * Wraps a pooled JDBC connection and stores, reads and purges undo-log rows in a log table whose
 * name the caller supplies. The SQL is shaped by the data source type from getDsType. flushUndoLog
 * writes one row per branch, keyed by the branch id, holding the encoded rollback context.
 * getUndoLog runs a query the caller supplies and decodes the rollback_info column of its first
 * row. cleanOldUndoLog deletes rows whose gmt_modified is older than a cutoff measured in days.
 * PostgreSQL stores raw UTF-8 bytes, Oracle inserts an empty_blob and then fills it through a
 * locked reselect, and other types bind a Blob.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.blob.BlobUtils;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.warpper.TxcConnectionExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class TxcConnection extends TxcConnectionExceptionHandler {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public TxcConnection(Connection connection, ITxcDataSource txcDataSource){
		super(connection, txcDataSource);
	}

	/**
	 * Returns the number of rows deleted; a cleanRequire below 1 skips the statement and returns
	 * 0. The cutoff comes from TxcString.getDateBeforeNow(cleanOldTxcDays) and is concatenated
	 * into the SQL as a literal rather than bound.
	 */
	@Override
	public int cleanOldUndoLog(String txcLogTableName, int cleanOldTxcDays, int cleanRequire) throws SQLException {
		if (cleanRequire < 1){
			return 0;
		}
		
        StringBuilder cleanOldSql = new StringBuilder("DELETE FROM ");
        cleanOldSql.append(txcLogTableName);
        
        String targetDate = TxcString.getDateBeforeNow(cleanOldTxcDays);
        
        PreparedStatement pst = null;
        int totalClean = 0;
        
		try{
			if(getDsType() != TxcDbType.ORACLE) {
				cleanOldSql.append(" WHERE gmt_modified < '").append(targetDate).append("'");
				// Non-Oracle types cap each call with LIMIT. For example, cleanRequire 500 deletes
				// at most 500 old rows, so draining a large backlog takes repeated calls.
				cleanOldSql.append(" LIMIT ").append(cleanRequire);
				pst = this.getTargetConnection().prepareStatement(cleanOldSql.toString());
				totalClean = pst.executeUpdate();
			} else {
				// Oracle has no LIMIT here, so every row before the cutoff is removed in one
				// statement; the cutoff string is parsed with the yyyy-mm-dd mask.
				cleanOldSql.append(" WHERE gmt_modified < to_date('").append(targetDate).append("','yyyy-mm-dd')");
				pst = this.getTargetConnection().prepareStatement(cleanOldSql.toString());
				totalClean = pst.executeUpdate();
			}
        }catch(Exception e){
            // Non-SQL exceptions are wrapped so callers of every method in this class only have to
            // handle SQLException.
            if(e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        } finally{
            // Runs on success and failure alike, so the statement is released even when
            // executeUpdate throws.
            if(pst!=null){
                pst.close();
            }
		}
		
		return totalClean;
	}
	
	/**
	 * A null context is logged and ignored rather than thrown, so the caller carries on without an
	 * undo row being written.
	 */
	@Override
	public void flushUndoLog(TxcRuntimeContext txcLog, String txcLogTableName) throws SQLException {
		
		if (null == txcLog){
			logger.error("", "txcLog is null");
			return;
		}
		
		String xid = txcLog.getXid();
		long branchID = txcLog.getBranchId();
		String serverAddr = txcLog.getServer();
		
		TxcDbType dbType = getDsType();

		if(dbType != TxcDbType.ORACLE)	
		{			
			StringBuilder insertSql = new StringBuilder("INSERT INTO ");
	        insertSql.append(txcLogTableName);
	        
	        // The branch id fills both the id and branch_id columns; the Oracle path below depends
	        // on this when it reselects the new row by id.
	        insertSql.append("(id, xid, branch_id, rollback_info, ");
	        insertSql.append("gmt_create, gmt_modified, status, server)");
	        
	        insertSql.append(" VALUES(");
	        insertSql.append("?,");
	        insertSql.append("?,");
	        insertSql.append("?,");
	        insertSql.append("?,");
	        insertSql.append("now(),");
	        insertSql.append("now(),");
	        // status is appended as a literal value while the rest are bound: parameter 1 id, 2
	        // xid, 3 branch_id, 4 rollback_info, 5 server.
	        insertSql.append(txcLog.getStatus());
	        insertSql.append(",?)");
	        
	        PreparedStatement pst = null;
	        
	        try{
	            pst = this.getTargetConnection().prepareStatement(insertSql.toString());
	            
	            pst.setLong(1, branchID);
	            pst.setString(2, xid);
	            pst.setLong(3, branchID);
	            
	            if(dbType != TxcDbType.POSTGRESQL) {
	                //其他数据库支持blob
	                pst.setBlob(4, BlobUtils.toBlob(txcLog.encode()));
	            } else {
	                //postgrsql数据库不支持blob    
	                logger.info("before insert rollbackInfo:" + txcLog.encode());
	                pst.setBytes(4, txcLog.encode().getBytes(Charset.forName("UTF-8")));
	            }
	            
	            pst.setString(5, serverAddr);
	            
	            pst.executeUpdate();
	            
	            // The dump re-encodes the context and walks every RollbackInfor entry, so it runs
	            // only when debug logging is on.
	            if(logger.isDebugEnabled()){
		    		logger.debug(txcLog.getXid());
		    		logger.debug("" + txcLog.getBranchId());
		    		logger.debug("size:" + txcLog.getInforList().size());
		    		for( RollbackInfor i : txcLog.getInforList() ){
		    			logger.debug(i.toString());
		    		}
		    		logger.debug(txcLog.encode());
		    	}
	        }catch(Exception e){
	        	
	        	// The error log carries xid:branch and the full encoded context before the
	        	// exception is rethrown.
	        	logger.error( String.format( "%s:%d %s" , xid, branchID, txcLog.encode() ),
	        			TxcErrCode.InsertTxcLogError, e);

	            if(e instanceof SQLException) {
	                throw (SQLException) e;
	            } else {
	                throw new SQLException(e);
	            }
	        } finally{
	            if(pst!=null){
	                pst.close();
	            }
				
				// Logged in finally, so the elapsed time from getRTFromLastPoint is recorded
				// whether the insert succeeded or failed.
				logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
						TxcXID.getTransactionId(xid), branchID, txcLog.getRTFromLastPoint()));
	        }
		} 
		else 
		{
			// Oracle inserts an empty_blob placeholder and uses sysdate, so rollback_info is not
			// bound and the server address moves to parameter 4.
			StringBuilder insertSql = new StringBuilder("INSERT INTO ");
	        insertSql.append(txcLogTableName);
	        insertSql.append("(id, xid, branch_id, rollback_info, ");
	        insertSql.append("gmt_create, gmt_modified, status, server)");
	        insertSql.append(" VALUES(");
	        insertSql.append("?,");
	        insertSql.append("?,");
	        insertSql.append("?,");
	        insertSql.append("empty_blob(),");
	        insertSql.append("sysdate,");
	        insertSql.append("sysdate,");
	        insertSql.append(txcLog.getStatus());
	        insertSql.append(",?)");
			
			PreparedStatement pst = null;
			ResultSet rs = null;
			Blob blob = null;
			
			try{
				
				pst = this.getTargetConnection().prepareStatement(insertSql.toString());
				
				pst.setLong(1, branchID);
				pst.setString(2, xid);
				pst.setLong(3, branchID);
				pst.setString(4, serverAddr);
				
				pst.executeUpdate();
				// The insert statement is closed here because pst is reassigned to the select; the
				// finally block closes only the second statement.
				pst.close();
				
				// FOR UPDATE locks the freshly inserted row so its blob locator can be written;
				// the id matches because the insert used the branch id as id.
				String sql = "SELECT rollback_info FROM " + txcLogTableName + " WHERE id = " + branchID + " FOR UPDATE";
				
				pst = this.getTargetConnection().prepareStatement(sql);
				
				rs = pst.executeQuery();
				
				// Only the first matching row is read; ids are expected to be unique per branch.
				if(rs.next()) {
					blob = rs.getBlob(1);
				}
				
				// Oracle blob is written through its own setBinaryStream(long) via reflection
				@SuppressWarnings("rawtypes")
				Class blogClass = blob.getClass();				
				Method method = blogClass.getMethod("setBinaryStream", new Class[]{long.class});				
				// Position 1L is the first byte, since JDBC blob positions start at 1; bytes
				// written to the returned stream go into the locked row.
				OutputStream out = (OutputStream)method.invoke(blob, 1L);
				
				String log = txcLog.encode();
				
				byte[] bs = log.getBytes();
				out.write(bs, 0, bs.length);
				out.close();
				
				if(logger.isDebugEnabled()){
		    		logger.debug(txcLog.getXid());
		    		logger.debug("" + txcLog.getBranchId());
		    		logger.debug("size:" + txcLog.getInforList().size());
		    		for( RollbackInfor i : txcLog.getInforList() ){
		    			logger.debug(i.toString());
		    		}
		    		logger.debug(txcLog.encode());
		    	}
				
			} catch(Exception e) {	        	
	        	logger.error( String.format( "%s:%d %s" , xid, branchID, txcLog.encode() ),
	        			TxcErrCode.InsertTxcLogError, e);

	            if(e instanceof SQLException) {
	                throw (SQLException) e;
	            } else {
	                throw new SQLException(e);
	            }
	        } finally{
	        	
	        	// The result set is closed before its statement, on both success and failure.
	        	if (null != rs){
	        		rs.close();
	        	}
	        	
	            if(pst!=null){
	                pst.close();
	            }
				
				logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
						TxcXID.getTransactionId(xid), branchID, txcLog.getRTFromLastPoint()));
	        }
		}
	}

	/**
	 * Runs the caller's query on conn's target connection but chooses how to decode by this
	 * connection's getDsType. Only the first row's rollback_info is read, and an empty sql is
	 * logged and returns null.
	 */
	@Override
	public String getUndoLog(ITxcConnection conn, String sql)
			throws SQLException, IOException {

		if(StringUtils.isEmpty(sql)) {
        	logger.error( "", "txc sql is null" );
            return null;
        }
        
        Blob b = null; 
        byte[] bytesInfo = null;
          
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        try{
            pst = conn.getTargetConnection().prepareStatement(sql);
            rs = (ResultSet) pst.executeQuery();
              
            if(rs.next()){
                // PostgreSQL stores rollback_info as bytes and is read with getBytes; other types
                // return a Blob handle that is decoded after the statement and result set are
                // closed.
                if(getDsType()==TxcDbType.POSTGRESQL) {
                    bytesInfo = rs.getBytes("rollback_info");
                } else {
                    b = rs.getBlob("rollback_info");
                }
            }
        }catch(Exception e){            
            if(e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        } finally{
        	
        	if (null != rs){
        		rs.close();
        	}
        	
            if(pst!=null){
                pst.close();
            }
        }
        
        if(getDsType() != TxcDbType.ORACLE) {
            
            if(getDsType()==TxcDbType.POSTGRESQL) {
                // A missing row or a zero-length value yields null; otherwise the bytes decode as
                // UTF-8, matching how flushUndoLog writes for PostgreSQL.
                if(null != bytesInfo && bytesInfo.length > 0){
                	return new String(bytesInfo, "UTF-8"); 
                }else {
                    return null;
                }
            } else {
                // Other non-Oracle types delegate to BlobUtils.blobToString, including when no row
                // matched and b is still null.
                return BlobUtils.blobToString(b);
            }          
        }
        else
        {
    		// Oracle reads through getBinaryStream via reflection; any failure there is printed
    		// and rethrown as a SQLException.
    		if(b == null)
    		{
    			// No row matched, so null is returned before any reflection is attempted.
    			return null;
    		}
    		
    		Method method;
    		try {
    			@SuppressWarnings("rawtypes")
    			Class blogClass = b.getClass();				
    			method = (Method)blogClass.getMethod("getBinaryStream");				
    			InputStream in = (InputStream)method.invoke(b);
    			
    			// BlobUtils.streamToString reads the whole blob stream into the returned text.
    			String log = BlobUtils.streamToString(in);
    			in.close();
    			
    			return log;
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			if(e instanceof SQLException) {
    				throw (SQLException) e;
    			} else {
    				throw new SQLException(e);
    			}
    		}
        }
	}
}
