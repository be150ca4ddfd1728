/*
 * Rebuilds SQL text from a parsed INSERT statement and reads back the rows it wrote, as images for
 * a transaction. buildOriginalSql writes the statement as parsed, and buildSql writes it with
 * bound placeholder values turned into literals. buildSelectSql and buildWhereSql make a query
 * over the inserted rows, which getAfterImage runs on the connection. The WHERE clause uses the
 * statement's own key values when its column list contains the primary key; otherwise it uses keys
 * generated by the executed statement, so getAfterImage must run after execution. Every builder
 * reads the same parsed statement, table metadata and PlaceholderMap of bound values.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.a_2;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.api.TxcConfig;
import com.taobao.txc.parser.meta.ColumnMeta;
import com.taobao.txc.parser.meta.TableMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertSqlBuilder extends SqlAppender {
    private static final LoggerWrap log = LoggerInit.logger;
	
	public InsertSqlBuilder(TxcConfig config) {
		super(config);
	}
	
    /**
     * The cast fails with ClassCastException if the parse result holds another statement type.
     */
    private com.a.a.a.a.c.c.d getInsertStatement() {
        return (com.a.a.a.a.c.c.d) getSqlParseResult().getStatement();
    }

    // the INSERT statement is written by the build methods below
    @Override
    public void a(com.a.a.a.a.c.c.d st) {}

	/**
	 * Column and value text is passed this builder to write into, so placeholders stay as written;
	 * no bound values are inlined here.
	 */
	@Override
	public String buildOriginalSql() {
        com.a.a.a.a.c.c.d st = this.getInsertStatement();
        StringBuilder builder = createBuilder();
        builder.append("INSERT ");
        // UNDEF adds no keyword; any mode outside the four listed cases throws rather than writing
        // an unmarked INSERT.
        switch (st.e()) {
        case UNDEF:
            break;
        case LOW:
            builder.append("LOW_PRIORITY ");
            break;
        case DELAY:
            builder.append("DELAYED ");
            break;
        case HIGH:
            builder.append("HIGH_PRIORITY ");
            break;
        default:
            throw new IllegalArgumentException("unknown mode for INSERT: " + st.e());
        }
        if (st.f()) {
            builder.append("IGNORE ");
        }
        builder.append("INTO ");
        builder.append(this.getTableName());
        builder.append(' ');

        List cols = st.b();
        // With no column list the clause is omitted, leaving the form that relies on the table's
        // column order.
        if (cols != null && !cols.isEmpty()) {
            builder.append('(');
            this.a(cols);
            builder.append(") ");
        }

        com.a.a.a.a.a.e.c query = st.d();
        // Without a nested query the VALUES form is required, so an empty or missing row list
        // throws.
        if (query == null) {
            builder.append("VALUES ");
            List rows = st.c();
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException("at least one row for INSERT");
            }
            // The flag puts a separator before each written row except the first, so skipped null
            // or empty rows leave no stray comma; rows (1,2), empty, (3,4) give two groups joined
            // by one comma.
            boolean firstRow = true;
            for (com.a.a.a.a.a.f.j row : (List<com.a.a.a.a.a.f.j>) rows) {
                if (row == null || row.b().isEmpty()) {
                    continue;
                }
                if (firstRow) {
                    firstRow = false;
                } else {
                    builder.append(", ");
                }
                builder.append('(');
                this.a(row.b());
                builder.append(')');
            }
        } else {
            // A nested query takes the place of the VALUES list and receives this builder.
            query.a(this);
        }

        List onDupUpdate = st.g();
        // Each pair is written as left side, " = ", right side, and pairs are comma-separated.
        if (onDupUpdate != null && !onDupUpdate.isEmpty()) {
            builder.append(" ON DUPLICATE KEY UPDATE ");
            boolean firstPair = true;
            for (com.a.a.a.c.b pair : (List<com.a.a.a.c.b>) onDupUpdate) {
                if (firstPair) {
                    firstPair = false;
                } else {
                    builder.append(", ");
                }
                ((com.a.a.a.a.a.f.d) pair.a()).a(this);
                builder.append(" = ");
                ((c_2) pair.b()).a(this);
            }
        }
        return builder.toString();
    }


	@Override
	public String buildSqlWithValues() throws SQLException {
	    // Same output as buildSql, which replaces placeholders with their bound values.
	    return buildSql(null);
	}

	
	@Override
	public String buildSelectSql() {
        StringBuilder builder = createBuilder();
        builder.append("SELECT ");
        builder.append(getSelectColumns());

        builder.append(" FROM ");
        builder.append(getTableName());
        if (log.isDebugEnabled())
            log.debug("selectSqlAppender:" + builder.toString());
        return builder.toString();
	 }

	/**
	 * Throws when the statement has no rows, and picks one of two ways to find the inserted rows.
	 * With id as primary key, VALUES (1,'a'),(2,'b') gives a condition on id per row, joined by
	 * OR.
	 */
	@Override
    public String buildWhereSql(Statement statement) throws SQLException {

        com.a.a.a.a.c.c.d st = this.getInsertStatement();
        List rows = st.c();
        List cols = st.b();
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
        StringBuilder builder = createBuilder();
        builder.append(" WHERE ");
        // 如果主键出现在sql中，则直接只查询主键相等的数据
        if (this.getTableMeta().containsPrimaryKey(new ColumnNameList(this, cols))) {//有primarykey
            appendWhereConditions(builder, rows, cols);
        } // 如果表中有自增主键ID，则根据ID查询
        else {//如果主键没有，那么就查自增主键，同时若只查自增主键主键又没取到的话，要找主键对应的行
            appendGeneratedKeyCondition(builder, rows, cols, statement);
        }
        if (log.isDebugEnabled())
            log.debug("whereSqlAppender:" + builder.toString());
        return builder.toString();
    }

    /**
     * Fills the before-image table with the table metadata.
     */
	@Override
	public TxcTable getBeforeImage(Connection c, Statement statement) {
        // No query runs here, so no row values are loaded into the before image.
        TableMeta tInfo = this.getTableMeta();
        TxcTable t = getBeforeTable();

        t.setTableMeta(tInfo);
        t.setTableName(tInfo.getTableName());
        t.setSchemaName(tInfo.getSchemaName());
        t.setAlias(tInfo.getAlias());
        return t;
    }


	@Override
	public TxcTable getAfterImage(Connection c, Statement statement) throws SQLException {
        // The WHERE part may read generated keys from statement, so this must follow its
        // execution.
        String sql = this.getSelectSql() + this.getWhereSql(statement);
        log.info(String.format("[xid:%d] after:%s", TxcContext.getCurrentXid(), sql));
        TxcTable table = this.getAfterTable();
        TableMeta tableInfo = this.getTableMeta();
        // Debug output only; the loop does not change the table or query.
        for (Map.Entry<String, ?> s : tableInfo.getColumnNameMap().entrySet()){
            if (log.isDebugEnabled())
                log.debug(" [" + s.getKey() + "--->" + s.getValue() + "] ");
        }
        
        table.setTableMeta(tableInfo);
        table.setTableName(tableInfo.getTableName());
        table.setSchemaName(tableInfo.getSchemaName());
        table.setAlias(tableInfo.getAlias());
        
        // Metadata and names are set before the query's rows are loaded into the same table
        // object.
        table.loadPresentValue(c, sql);
        if (log.isDebugEnabled())
            log.debug("tablePresentValue:" + table.getPresentValue());
        return table;
    }

    /**
     * Value position j pairs with column j of the list; only key columns are used, and a null
     * value adds no term. A placeholder's number selects a PlaceholderMap list and phId picks the
     * bound row, so phId 2 takes the third entry. With no PlaceholderMap a placeholder gives no
     * term.
     */
    private void appendKeyCondition(List<com.a.a.a.a.a.f.d> cols, com.a.a.a.a.a.f.j row, int phId, StringBuilder where) throws SQLException {
        boolean first = true;
        List colVals = row.b();
        for (int j = 0; j < colVals.size(); j++) {
            String colName = cols.get(j).e();
            ColumnMeta cInfo = this.getTableMeta().getColumns().get(colName);
            if (!cInfo.isKey()) {
                continue;
            }
            
            Object v = null;
            Object sql = colVals.get(j);
            if (sql instanceof com.a.a.a.a.a.f.c.h) {
                v = ((com.a.a.a.a.a.f.c.h) sql).b();
            } else if (sql instanceof com.a.a.a.a.a.f.c.i) {
                v = ((com.a.a.a.a.a.f.c.i) sql).c();
            } else if (sql instanceof com.a.a.a.a.a.f.g) {
                int length = ((com.a.a.a.a.a.f.g) sql).b();
                PlaceholderMap phm = this.getPlaceholderMap();
                if (phm != null) {
                    List<Object> phv = phm.getValues(length);
                    v = phv.get(phId);
                }
            }
            if (v != null) {
                if (first) {
                    first = false;
                } else {
                    where.append(" AND ");
                }
                SqlValueAppender.append(colName, v, where);
            }

        }
    }

    /*
     * Selects the inserted rows by their generated keys, or by their key columns
     * when no generated keys can be read.
     */
    private void appendGeneratedKeyCondition(StringBuilder builder, List<com.a.a.a.a.a.f.j> rows, List<com.a.a.a.a.a.f.d> cols, Statement statement) throws SQLException  {
    	// Without an auto-increment column this path cannot work and throws.
    	ColumnMeta pk = this.getTableMeta().getAutoIncrementColumn();
        if (pk == null) {
            throw new IllegalArgumentException("no auto increase column.");
        }
        ResultSet rs = null;
        try{
        	rs=statement.getGeneratedKeys();
        }
        catch(SQLException ex){
        	// Any other failure leaves rs null, so the conditions come from the statement's key
        	// values instead.
        	String sqlstate=ex.getSQLState();
        	if(sqlstate.equalsIgnoreCase("S1009")){
        		// generated keys not readable: ask for the last inserted id instead
        		rs=statement.executeQuery("SELECT LAST_INSERT_ID()");
        	}
        }
        // Values are appended unquoted; generated keys 7 and 8 on column id give "id=7 OR id=8".
        if (rs != null) {
        	// one OR term per generated key
            boolean first = true;
            while (rs.next()) {
                if (first) {                  
                    first = false;
                } else {
                	builder.append(" OR ");
                }
                builder.append(pk.getColumnName());
                builder.append("=");
                Object idValue=rs.getObject(1);
                builder.append(idValue);
            }
            rs.close();
        } else {
            this.appendRowConditions(builder, rows, cols);
        }
    }
    
    /**
     * Each row becomes one AND group of key conditions, and groups are joined by OR.
     */
    private void appendRowConditions(StringBuilder builder, List<com.a.a.a.a.a.f.j> rows, List<com.a.a.a.a.a.f.d> cols) throws SQLException {		
		boolean first = true;
		PlaceholderMap phm=this.getPlaceholderMap();
		if(phm==null){
			for (com.a.a.a.a.a.f.j row : rows) {
	            if (row == null || row.b().isEmpty()) {
	                continue;
	            }
	            if (first) {
	                first = false;
	            } else {
	                builder.append(" OR ");
	            }
	            // Without bound values, phId 0 is passed; literal values do not read it.
	            appendKeyCondition(cols, row, 0, builder);
	        }
		}
		else
		{
			int rowcount=phm.getValues(1).size();// number of bound rows, read from placeholder 1
			// The first statement row is the template; each bound row i fills its placeholders, so
			// 3 bound rows give 3 OR groups.
			com.a.a.a.a.a.f.j row =rows.get(0);
			for(int i=0;i<rowcount;i++){
				if (first) {
		            first = false;
		        } else {
		            builder.append(" OR ");
		        }
				appendKeyCondition(cols, row,i, builder);
			}
		}
	}
    /**
     * Without a PlaceholderMap each value writes its own text; with one, each bound row i writes
     * the statement rows again with placeholders replaced by their i-th literal.
     */
    private void appendValueRows(List<com.a.a.a.a.a.f.j> rows,
    		List<com.a.a.a.a.a.f.d> cols, 
			PlaceholderMap phm,
			StringBuilder builder)throws SQLException {
    	int valueLength=0;
    	if(phm==null){
    		boolean firstRow = true;
    		for (com.a.a.a.a.a.f.j row : rows) {
    			if (firstRow) {
    				firstRow = false;
    			} else {
    				builder.append(", ");
    			}
    			builder.append('(');
    			boolean firstVal = true;
    			List colVals = row.b();			
    			for (Object val : colVals) {
    				if (firstVal) {
    					firstVal = false;
    				} else {
    					builder.append(", ");
    				}
    				((a_2) val).a(this);
    			}
    			builder.append(')');
    		}
    		return ;
    	}
    	else
    		valueLength=phm.getRowCount();
    	boolean firstRow = true;
    	for(int i=0;i<valueLength;i++){
    		if (firstRow) {
				firstRow = false;
			} else {
				builder.append(", ");
			}
        	for (com.a.a.a.a.a.f.j row : rows) {
        		builder.append('(');
        		boolean firstVal = true;
        		List colVals = row.b();			
        		for (Object val : colVals) {
        			if (firstVal) {
        				firstVal = false;
        			} else {
        				builder.append(", ");
        			}
        			// The placeholder's number selects its list of bound values and i picks this
        			// row's entry; VALUES (?, ?) with two bound rows gives two tuples.
        			if(val instanceof com.a.a.a.a.a.f.g){
        				// write the bound value of the placeholder for this row
        				appendLiteral(phm.getValues(((com.a.a.a.a.a.f.g) val).b()).get(i), builder);
        			}
        			else
        				((a_2) val).a(this);
        		}
        		builder.append(')');
        	}
    	}
    }
    /**
     * null becomes NULL; numbers and booleans are written as their text, unquoted.
     */
    private static void appendLiteral(Object v, StringBuilder builder) {
        if (v == null) {
            builder.append("NULL");
        } else if (v instanceof Number || v instanceof Boolean) {
            builder.append(v);
        } else if (v instanceof byte[]) {
            builder.append("X'");
            for (byte b : (byte[]) v) {
                // Masking with 0xFF keeps negative bytes in 00-FF, so bytes 0x0A and -1 give
                // X'0AFF'.
                builder.append(String.format("%02X", b & 0xFF));
            }
            builder.append('\'');
        } else {
            String s = v.toString();
            builder.append('\'');
            // Quotes, backslashes and control characters are escaped with a backslash, so O'Brien
            // becomes 'O\'Brien'.
            for (int k = 0; k < s.length(); k++) {
                char ch = s.charAt(k);
                switch (ch) {
                case '\0': builder.append("\\0"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\u001a': builder.append("\\Z"); break;
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '"': builder.append("\\\""); break;
                default: builder.append(ch);
                }
            }
            builder.append('\'');
        }
    }
	  /**
	   * Same text as buildOriginalSql except the VALUES list, where appendValueRows inlines bound
	   * values; the table name always comes from getTableName.
	   */
	  public String buildSql(String tablename) throws SQLException {
	        com.a.a.a.a.c.c.d st = this.getInsertStatement();
	        StringBuilder builder = this.createBuilder();
	        builder.append("INSERT ");
	        switch (st.e()) {
	        case UNDEF:
	            break;
	        case LOW:
	            builder.append("LOW_PRIORITY ");
	            break;
	        case DELAY:
	            builder.append("DELAYED ");
	            break;
	        case HIGH:
	            builder.append("HIGH_PRIORITY ");
	            break;
	        default:
	            throw new IllegalArgumentException("unknown mode for INSERT: "
	                    + st.e());
	        }
	        if (st.f()) {
	            builder.append("IGNORE ");
	        }
	        builder.append("INTO ");
	        builder.append(this.getTableName());
	        builder.append(' ');
	        List cols = st.b();
	        if (cols != null && !cols.isEmpty()) {
	            builder.append('(');
	            this.a(cols);
	            builder.append(") ");
	        }

	        com.a.a.a.a.a.e.c query = st.d();
	        if (query == null) {
	            builder.append("VALUES ");
	            List rows = st.c();
	            if (rows == null || rows.isEmpty()) {
	                throw new IllegalArgumentException("at least one row for INSERT");
	            }
	            appendValueRows(rows,cols,this.getPlaceholderMap(),builder);
	        } else {
	            query.a(this);
	        }

	        List onDupUpdate = st.g();
	        if (onDupUpdate != null && !onDupUpdate.isEmpty()) {
	            builder.append(" ON DUPLICATE KEY UPDATE ");
	            boolean firstPair = true;
	            for (com.a.a.a.c.b pair : (List<com.a.a.a.c.b>) onDupUpdate) {
	                if (firstPair) {
	                    firstPair = false;
	                } else {
	                    builder.append(", ");
	                }
	                ((com.a.a.a.a.a.f.d) pair.a()).a(this);
	                builder.append(" = ");
	                ((c_2) pair.b()).a(this);
	            }
	        }
	        return builder.toString();
	    }
    /**
     * Without a PlaceholderMap, column metadata is looked up by upper-case name, then lower-case,
     * and names are qualified, for example orders.id. With a map, names are used exactly as
     * written, unqualified, and each statement row repeats once per bound row.
     */
    private void appendWhereConditions(StringBuilder builder, List<com.a.a.a.a.a.f.j> rows, List<com.a.a.a.a.a.f.d> cols) throws SQLException {
    	boolean first = true;
		PlaceholderMap phm=this.getPlaceholderMap();
		if(phm==null){
			for (com.a.a.a.a.a.f.j row : rows) {
	            if (row == null || row.b().isEmpty()) {
	                continue;
	            }
	            if (first) {
	                first = false;
	            } else {
	                builder.append(" OR ");
	            }

	            List colVals = row.b();
	            boolean firstKey = true;
	            for (int j = 0; j < colVals.size(); j++) {
	                String colName = cols.get(j).e();
	                TableMeta tableInfo = this.getTableMeta();
	                Map<String, ColumnMeta> pkFieldList = tableInfo.getPrimaryKeys();
	                ColumnMeta cInfo = tableInfo.getColumns().get(colName.toUpperCase());
	                if(cInfo==null){
	                	cInfo = tableInfo.getColumns().get(colName.toLowerCase());
	                }
	                if (!cInfo.isKey()) {
	                    continue;
	                }
	                String tName = cInfo.getTableName();		
	                // Only columns that are both key and primary key, matched by upper-case name,
	                // add a term.
	                if (null == pkFieldList.get(cInfo.getColumnName().toUpperCase())) {
	                    continue;
	                }
	                Object v = null;
	                Object sql = colVals.get(j);
	                if (sql instanceof com.a.a.a.a.a.f.c.h) {
	                    v = ((com.a.a.a.a.a.f.c.h) sql).b();
	                } else if (sql instanceof com.a.a.a.a.a.f.c.i) {
	                    v = ((com.a.a.a.a.a.f.c.i) sql).c();
	                }
	                else {
	                    // In this branch a key value must be one of the two literal kinds; a
	                    // placeholder or expression throws.
	                    throw new SQLException("type of pk is:" + sql.toString());
	                }
	                String name = String.format("%s.%s", tName, colName);

	                if (v != null) {
	                    if (firstKey) {
	                        firstKey = false;
	                    } else {
	                        builder.append(" AND ");
	                    }
	                    SqlValueAppender.append(name, v, builder);
	                }
	            }
	        }
		}
		else
		{
			for (com.a.a.a.a.a.f.j row : rows) {
				// The count comes from placeholder 1's list, taken as the number of bound rows.
				int rowcount=phm.getValues(1).size();// number of bound rows, read from placeholder 1
				int i=-1;// index of the bound row
				while(++i<rowcount){
					if (first) {
		                first = false;
		            } else {
		                builder.append(" OR ");
		            }

		            List colVals = row.b();
		            boolean firstKey = true;
		            for (int j = 0; j < colVals.size(); j++) {
		                String colName = cols.get(j).e();
		                TableMeta tableInfo = this.getTableMeta();
		                Map<String, ColumnMeta> pkFieldList = tableInfo.getPrimaryKeys();
		                ColumnMeta cInfo = tableInfo.getColumns().get(colName);
		                
		                if (!cInfo.isKey()) {
		                    continue;
		                }		                		
		                // Exact-name lookup here, unlike the case-folded lookup in the branch
		                // above.
		                if (null == pkFieldList.get(cInfo.getColumnName())) {
		                    continue;
		                }
		                Object v = null;
		                Object sql = colVals.get(j);
		                if (sql instanceof com.a.a.a.a.a.f.c.h) {
		                    v = ((com.a.a.a.a.a.f.c.h) sql).b();
		                } else if (sql instanceof com.a.a.a.a.a.f.c.i) {
		                    v = ((com.a.a.a.a.a.f.c.i) sql).c();
		                } else if (sql instanceof com.a.a.a.a.a.f.g) {
		                    int length = ((com.a.a.a.a.a.f.g) sql).b();
		                    if (phm != null) {
		                        List<Object> phv = phm.getValues(length);
		                        v = phv.get(i);
		                    }
		                }
		                
		                if (v != null) {
		                    if (firstKey) {
		                        firstKey = false;
		                    } else {
		                        builder.append(" AND ");
		                    }
		                    SqlValueAppender.append(colName, v, builder);
		                }
		            }
				}			
			}
		}
        
    }

	/**
	 * Returns one list of fields per inserted row, holding each listed primary-key column's name,
	 * type and value. Returns null when the column list lacks the primary key, so callers must
	 * check for null.
	 */
	@Override
	public List<List<TxcField>> getPrimaryKeyValues() throws SQLException {
        com.a.a.a.a.c.c.d st = this.getInsertStatement();
        List rows = st.c();
        List cols = st.b();
        TableMeta tableInfo = this.getTableMeta();
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
        // 如果主键出现在sql中，则直接只查询主键相等的数据
        if (tableInfo.containsPrimaryKey(new KeyColumnNameList(this, cols))) {
            List<List<TxcField>> res = new ArrayList<List<TxcField>>();
			PlaceholderMap phm=this.getPlaceholderMap();
			
			if(phm==null){
				for (com.a.a.a.a.a.f.j row : (List<com.a.a.a.a.a.f.j>) rows) {
					if (row == null || row.b().isEmpty()) {
						continue;
					}
					List<TxcField> oneline = new ArrayList<TxcField>();

					List colVals = row.b();
					for (int j = 0; j < colVals.size(); j++) {
						TxcField f = new TxcField();
						
						String colName = ((com.a.a.a.a.a.f.d) cols.get(j)).e();
						// Columns missing from the primary-key map are skipped; only key fields
						// are collected.
						ColumnMeta cInfo = tableInfo.getPrimaryKeys().get(colName);
						if (cInfo == null) {
							continue;
						}
						Object v = null;
						Object sql = colVals.get(j);
						// Without bound values a placeholder leaves the field value null.
						if (sql instanceof com.a.a.a.a.a.f.c.h) {
							v = ((com.a.a.a.a.a.f.c.h) sql).b();
						} else if (sql instanceof com.a.a.a.a.a.f.c.i) {
							v = ((com.a.a.a.a.a.f.c.i) sql).c();
						}
						String name = cInfo.getColumnName();
						f.setFieldName(name);
						f.setFieldType(cInfo.getDataType());
						f.setFieldValue(v);
						oneline.add(f);
					}
					// Rows with no primary-key column produce no entry.
					if (oneline.size() > 0) {					
						res.add(oneline);
					}
				}
			}
			else
			{
				// With columns (id, name), id as key and two bound rows, the result is two lists,
				// each holding one id field.
				int valueLength=phm.getValues(1).size();
            	for (com.a.a.a.a.a.f.j row : (List<com.a.a.a.a.a.f.j>) rows) {
            		for(int i=0;i<valueLength;i++){           			
            			List<TxcField> oneline = new ArrayList<TxcField>();
            			          			
            		    List colVals = row.b();
            		    for (int j = 0; j < colVals.size(); j++) {
            		        TxcField f = new TxcField();
            		        
            		        String colName = ((com.a.a.a.a.a.f.d) cols.get(j)).e();
            		        ColumnMeta cInfo = tableInfo.getPrimaryKeys().get(colName);
            		        if (cInfo == null) {
            		            continue;
            		        }
            		        Object v = null;
            		        Object sql = colVals.get(j);
            		        if (sql instanceof com.a.a.a.a.a.f.c.h) {
            		            v = ((com.a.a.a.a.a.f.c.h) sql).b();
            		        }
            		        else if (sql instanceof com.a.a.a.a.a.f.c.i) {
            		            v = ((com.a.a.a.a.a.f.c.i) sql).c();
            		        }
            		        else if (sql instanceof com.a.a.a.a.a.f.g) {
            		            int length = ((com.a.a.a.a.a.f.g) sql).b();
            		            if (phm != null) {
            		                List<Object> phv = phm.getValues(length);
            		                v = phv.get(i);
            		            }
            		        }		        
            		        String name = cInfo.getColumnName();
            		        f.setFieldName(name);
            		        f.setFieldType(cInfo.getDataType());
            		        f.setFieldValue(v);
            		        oneline.add(f);
            			    }
            		        if(oneline.size()>0)
            		        	   res.add(oneline); 
            		    }     		    
            		}
            	}
            return res;
        }
        // Here the keys cannot be taken from the statement text.
        return null;
    }

}
