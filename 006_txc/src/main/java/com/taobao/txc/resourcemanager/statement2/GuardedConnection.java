/*
 * Routes errors from JDBC connection calls inherited from TxcConnectionExceptionHandler through
 * ExceptionHandler.wrapError. Each override calls the matching super method with its arguments
 * unchanged, so control runs from the caller to this override to the superclass, and only the
 * error path differs. All overrides except the two setClientInfo overloads catch SQLException and
 * pass it, with this connection, to wrapError. Methods that return a value start from a default
 * (null, false or -1). The caller sees that default only if wrapError returns without throwing.
 * The class is abstract, so it is only used through subclasses.
 */
package com.taobao.txc.resourcemanager.statement2;

import com.taobao.txc.resourcemanager.jdbc.warpper.TxcConnectionExceptionHandler;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Declares no fields of its own: all connection state comes from the superclass, and each override
 * only adds the SQLException routing around the inherited call.
 */
public abstract  class GuardedConnection extends TxcConnectionExceptionHandler{
	  public GuardedConnection(Connection conn, ITxcDataSource ds) {
	        // Hands the connection and its data source to the superclass unchanged; no other setup
	        // happens here.
	        super(conn, ds);
	  }
	
	  public Statement createStatement()
	            throws SQLException
	   {
		 // Starts at null, so if wrapError returns instead of throwing, the caller gets null
		 // rather than a Statement and must be ready for it.
		 Statement   result = null;
	   	 try {
	   		 result = super.createStatement();
	        } catch (SQLException sqlE) {
	            // Passing this as well as the exception lets the handler tell which connection
	            // failed; the original SQLException goes through as the second argument.
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    public PreparedStatement prepareStatement(String sql)
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		// The SQL text is forwarded exactly as given; a null or empty string is left for the
	   		// superclass to accept or reject.
	   		result = super.prepareStatement(sql);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    public CallableStatement prepareCall(String sql)
	            throws SQLException
	    {
	   	 CallableStatement   result = null;
	   	 try {
	   		// Same pattern as prepareStatement, but the result is a CallableStatement; the
	   		// fallback is again null when wrapError does not throw.
	   		result = super.prepareCall(sql);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    public String nativeSQL(String sql)
	            throws SQLException
	    {
	   	 String   result = null;
	   	 try {
	   		// Returns the superclass's translated form of the SQL; null reaches the caller only on
	   		// the error path when the handler does not throw.
	   		result = super.nativeSQL(sql);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	   
	    public void setAutoCommit(boolean autoCommit)
	            throws SQLException
	    {
	   	 try {
	   		// Returns nothing, so if wrapError does not throw, a failed change of auto-commit mode
	   		// looks to the caller just like a success.
	   		super.setAutoCommit(autoCommit);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    public boolean getAutoCommit()
	            throws SQLException
	    {
	   	 // The fallback is false, which the caller cannot tell apart from auto-commit really being
	   	 // off.
	   	 boolean  result = false;
	   	 try {
	   		result = super.getAutoCommit();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void commit()
	            throws SQLException
	    {
	   	 try {
	   		// A failure during commit goes through the same single catch, so the caller sees
	   		// whatever wrapError throws, not necessarily the raw driver exception.
	   		super.commit();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public void rollback()
	            throws SQLException
	    {
	   	 try {
	   		// Same routing as commit; a failed rollback is only visible to the caller if wrapError
	   		// throws.
	   		super.rollback();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public void close()
	            throws SQLException
	    {
	   	 try {
	   		// Errors while closing also pass through wrapError, so the same handling applies on
	   		// shutdown as on ordinary calls.
	   		super.close();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public boolean isClosed()
	            throws SQLException
	    {
	   	 // Defaults to false, so on the error path with a non-throwing handler the connection is
	   	 // reported as still open.
	   	 boolean  result = false;
	   	 try {
	   		result = super.isClosed();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public DatabaseMetaData getMetaData()
	            throws SQLException
	    {
	   	 DatabaseMetaData   result = null;
	   	 try {
	   		// Metadata comes straight from the superclass; the null fallback means the caller
	   		// should check before using it.
	   		result = super.getMetaData();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    public void setReadOnly(boolean readOnly)
	            throws SQLException
	    {
	   	 try {
	   		// The read-only flag is forwarded unchanged; any driver refusal goes to wrapError.
	   		super.setReadOnly(readOnly);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public boolean isReadOnly()
	            throws SQLException
	    {
	   	 boolean  result = false;
	   	 try {
	   		result = super.isReadOnly();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void setCatalog(String catalog)
	            throws SQLException
	    {
	   	 try {
	   		// The catalog name is passed through as given, including null.
	   		super.setCatalog(catalog);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public String getCatalog()
	            throws SQLException
	    {
	   	 String  result = null;
	   	 try {
	   		result = super.getCatalog();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    public void setTransactionIsolation(int level)
	            throws SQLException
	    {
	   	 try {
	   		super.setTransactionIsolation(level);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public int getTransactionIsolation()
	            throws SQLException
	    {
	   	 // -1 matches none of the Connection TRANSACTION_ constants (0, 1, 2, 4, 8). A caller can
	   	 // therefore recognise this fallback when wrapError returns normally.
	   	 int  result = -1;
	   	 try {
	   		result = super.getTransactionIsolation();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public SQLWarning getWarnings()
	            throws SQLException
	    {
	   	 SQLWarning  result = null;
	   	 try {
	   		// Null is also the normal JDBC answer when there are no warnings, so here the fallback
	   		// and the no-warning case look the same.
	   		result = super.getWarnings();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void clearWarnings()
	            throws SQLException
	    {
	   	 try {
	   		super.clearWarnings();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public Statement createStatement(int resultSetType, int resultSetConcurrency)
	            throws SQLException
	    {
	   	 Statement  result = null;
	   	 try {
	   		// The result-set type and concurrency codes are forwarded unchanged; invalid codes are
	   		// left to the superclass to reject.
	   		result = super.createStatement(resultSetType,resultSetConcurrency);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		result = super.prepareStatement(sql,resultSetType,resultSetConcurrency);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
	            throws SQLException
	    {
	   	 CallableStatement   result = null;
	   	 try {
	   		result = super.prepareCall(sql,resultSetType,resultSetConcurrency);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Map<String, Class<?>> getTypeMap()
	            throws SQLException
	    {
	   	 Map<String, Class<?>>   result = null;
	   	 try {
	   		// Null is the fallback here, so a caller on the error path gets no map rather than an
	   		// empty one.
	   		result = super.getTypeMap();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void setTypeMap(Map<String, Class<?>> map)
	            throws SQLException
	    {
	   	 try {
	   		// The map is handed over as received; whether the superclass copies it is not decided
	   		// here.
	   		super.setTypeMap(map);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public void setHoldability(int holdability)
	            throws SQLException
	    {
	   	 try {
	   		// The holdability code is passed through without checking its range.
	   		super.setHoldability(holdability);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public int getHoldability()
	            throws SQLException
	    {
	   	 // -1 is neither HOLD_CURSORS_OVER_COMMIT (1) nor CLOSE_CURSORS_AT_COMMIT (2), so the
	   	 // fallback is distinguishable from a real answer.
	   	 int  result = -1;
	   	 try {
	   		result = super.getHoldability();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Savepoint setSavepoint()
	            throws SQLException
	    {
	   	 Savepoint  result = null;
	   	 try {
	   		// An unnamed savepoint is created by the superclass; a null result means creation
	   		// failed and the handler did not throw.
	   		result = super.setSavepoint();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Savepoint setSavepoint(String name)
	            throws SQLException
	    {
	   	 Savepoint  result = null;
	   	 try {
	   		// The name is forwarded as given, including null or duplicate names; the superclass
	   		// decides what those mean.
	   		result = super.setSavepoint(name);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void rollback(Savepoint savepoint)
	            throws SQLException
	    {
	   	 try {
	   		// The savepoint object is passed as received; a null or unknown savepoint is left to
	   		// the superclass to reject.
	   		super.rollback(savepoint);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public void releaseSavepoint(Savepoint savepoint)
	            throws SQLException
	    {
	   	 try {
	   		// Releasing shares the same routing as rollback to a savepoint; the caller sees only
	   		// what wrapError throws.
	   		super.releaseSavepoint(savepoint);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public Statement createStatement(int resultSetType, int resultSetConcurrency,
	                                     int resultSetHoldability)
	            throws SQLException
	    {
	   	 Statement   result = null;
	   	 try {
	   		// The three-argument form adds holdability to the type and concurrency codes; all
	   		// three pass through unchanged.
	   		result = super.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public PreparedStatement prepareStatement(String sql, int resultSetType,
	                                              int resultSetConcurrency, int resultSetHoldability)
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		result = super.prepareStatement(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public CallableStatement prepareCall(String sql, int resultSetType,
	                                         int resultSetConcurrency,
	                                         int resultSetHoldability)
	            throws SQLException
	    {
	   	 CallableStatement   result = null;
	   	 try {
	   		result = super.prepareCall(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		result = super.prepareStatement(sql,autoGeneratedKeys);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public PreparedStatement prepareStatement(String sql, int columnIndexes[])
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		// The index array is passed by reference, not copied, so changing it afterwards is
	   		// visible to whoever keeps it.
	   		result = super.prepareStatement(sql,columnIndexes);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public PreparedStatement prepareStatement(String sql, String columnNames[])
	            throws SQLException
	    {
	   	 PreparedStatement   result = null;
	   	 try {
	   		// Column names go through the same way as the index array; an empty array is left to
	   		// the superclass to interpret.
	   		result = super.prepareStatement(sql,columnNames);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Clob createClob() throws SQLException
	    {
	   	 Clob   result = null;
	   	 try {
	   		// Each of the create* factories below uses the same null fallback; a caller that gets
	   		// null has had its error handled without an exception.
	   		result = super.createClob();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Blob createBlob() throws SQLException
	    {
	   	 Blob   result = null;
	   	 try {
	   		result = super.createBlob();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public NClob createNClob() throws SQLException
	    {
	   	 NClob   result = null;
	   	 try {
	   		result = super.createNClob();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public SQLXML createSQLXML() throws SQLException
	    {
	   	 SQLXML   result = null;
	   	 try {
	   		result = super.createSQLXML();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public boolean isValid(int timeout) throws SQLException
	    {
	   	 // A negative timeout is left for the superclass to reject. On the error path the fallback
	   	 // false reads as "not valid", which is the more cautious default.
	   	 boolean  result =false;
	   	 try {
	   		result = super.isValid(timeout);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void setClientInfo(String name, String value) throws SQLClientInfoException
	    {
	   	 
	   		// Unlike the other overrides there is no catch here. The declared
	   		// SQLClientInfoException from super goes straight to the caller and never reaches
	   		// wrapError.
	   		super.setClientInfo(name,value);
	    }
	    
	    public void setClientInfo(Properties properties) throws SQLClientInfoException
	    {
	    	 // Same direct call as the single-property overload, so the failed-property details
	    	 // carried by SQLClientInfoException reach the caller untouched.
	    	 super.setClientInfo(properties);
	   	 
	   		
	    }
	    
	    public String getClientInfo(String name)
	            throws SQLException
	    {
	   	 String  result = null;
	   	 try {
	   		// The property name is forwarded as given; null is both the fallback and a possible
	   		// normal answer for an unset property.
	   		result = super.getClientInfo(name);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Properties getClientInfo()
	            throws SQLException
	    {
	   	 Properties  result = null;
	   	 try {
	   		result = super.getClientInfo();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Array createArrayOf(String typeName, Object[] elements)
	            throws SQLException
	    {
	   	 Array  result = null;
	   	 try {
	   		// The elements array is passed by reference; the type name is not checked here.
	   		result = super.createArrayOf(typeName,elements);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public Struct createStruct(String typeName, Object[] attributes)
	            throws SQLException
	    {
	   	 Struct   result = null;
	   	 try {
	   		// Same forwarding as createArrayOf, but for structured types built from the attribute
	   		// array.
	   		result = super.createStruct(typeName,attributes);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void setSchema(String schema) throws SQLException
	    {
	   	 try {
	   		// Schema changes go through wrapError like catalog changes; a failure returns silently
	   		// unless the handler throws.
	   		super.setSchema(schema);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public String getSchema() throws SQLException
	    {
	   	 String   result = null;
	   	 try {
	   		result = super.getSchema();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public void abort(Executor executor) throws SQLException
	    {
	   	 try {
	   		// The executor is handed to the superclass unchanged; a null executor is left for it
	   		// to reject.
	   		super.abort(executor);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public void setNetworkTimeout(Executor executor, int milliseconds)
	            throws SQLException
	    {
	   	 try {
	   		// The timeout is passed in milliseconds as received, with no range check here.
	   		super.setNetworkTimeout(executor,milliseconds);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	    }
	    
	    public int getNetworkTimeout() throws SQLException
	    {
	   	 // -1 marks the fallback, since a real network timeout is zero or more milliseconds.
	   	 int   result =-1;
	   	 try {
	   		result = super.getNetworkTimeout();
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public <T> T unwrap(Class<T> iface) throws SQLException
	    {
	   	 T   result = null;
	   	 try {
	   		// Unwrapping is left entirely to the superclass; if wrapError returns normally, the
	   		// result stays null whatever interface was asked for.
	   		result = super.unwrap(iface);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }
	    
	    public boolean isWrapperFor(Class<?> iface)
	            throws SQLException
	    {
	   	 boolean  result= false;
	   	 try {
	   		// The fallback false tells the caller the interface is not wrapped, the same answer as
	   		// a real negative.
	   		result= super.isWrapperFor(iface);
	        } catch (SQLException sqlE) {
	            ExceptionHandler.wrapError(this,sqlE);
	        }
	        return result;
	    }

	   
}
