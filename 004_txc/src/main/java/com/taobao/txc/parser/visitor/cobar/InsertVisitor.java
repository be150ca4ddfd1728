package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.a.a.a.c.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcIndex;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcInsertVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InsertVisitor extends CobarBaseVisitor implements
		ITxcInsertVisitor {

	private final static LoggerWrap logger = LoggerInit.logger;

	public InsertVisitor(TxcAstNode stmt) {
		super(stmt);
	}

	/**
	 * Casts the statement held by the explained node, so this visitor only works when that
	 * statement is a DMLInsertStatement; anything else throws ClassCastException.
	 */
	private DMLInsertStatement thisVisitor() {
		return (DMLInsertStatement) ((TxcAstNode) getSQLExplain())
				.getStatement();
	}

	/**
	 * Empty on purpose; the SQL text is produced by getUserSql0 reading the node directly, not by
	 * a tree walk into this method.
	 */
	@Override
	public void visit(DMLInsertStatement node) {}
	
	@Override
	public String getUserSql0() throws SQLException {
		DMLInsertStatement node = thisVisitor();
		// printList and the accept(this) calls below take no builder argument, so they must write
		// into this same builder, and the order of appends is the order of the SQL text.
		StringBuilder appendable = getNullSqlAppenderBuilder();
		appendable.append("INSERT ");
		// Maps the parsed priority mode to its MySQL keyword; UNDEF adds nothing and any other
		// value is rejected.
		switch (node.getMode()) {
		case UNDEF:
			break;
		case DELAY:
			appendable.append("DELAYED ");
			break;
		case HIGH:
			appendable.append("HIGH_PRIORITY ");
			break;
		case LOW:
			appendable.append("LOW_PRIORITY ");
			break;
		default:
			throw new IllegalArgumentException("unknown mode for INSERT: "
					+ node.getMode());
		}
		if (node.isIgnore()) {
			appendable.append("IGNORE ");
		}
		appendable.append("INTO ");
		// The table name comes from the explain object, not from the parsed node.
		appendable.append(getSQLExplain().getTableName());
		appendable.append(' ');
		List<Identifier> cols = node.getColumnNameList();
		if (cols != null && !cols.isEmpty()) {
			appendable.append('(');
			printList(cols);
			appendable.append(") ");
		}
		QueryExpression select = node.getSelect();
		if (select == null) {
			appendable.append("VALUES ");

			List<RowExpression> rows = node.getRowList();
			if (rows == null || rows.isEmpty()) {
				throw new IllegalArgumentException(
						"at least one row for INSERT");
			}

			// Writes the VALUES tuples, replacing parameter markers with bound values when batch
			// lines exist.
			replacePlaceHolder(rows, cols, appendable);
		} else {
			// For INSERT ... SELECT the select is rendered by visiting it, so no row values are
			// inlined.
			select.accept(this);
		}

		List<Pair<Identifier, Expression>> dup = node.getDuplicateUpdate();
		if (dup != null && !dup.isEmpty()) {
			appendable.append(" ON DUPLICATE KEY UPDATE ");
			// isFst puts ", " only between assignments, never before the first.
			boolean isFst = true;
			for (Pair<Identifier, Expression> p : dup) {
				if (isFst)
					isFst = false;
				else
					appendable.append(", ");
				p.getKey().accept(this);
				appendable.append(" = ");
				p.getValue().accept(this);
			}
		}
		return appendable.toString();
	}
	/**
	 * appendSelf select by primary key or use auto increase key  where incondition
	 * @param st
	 * @throws SQLException
	 */
	@Override
	public String getWhereCondition(ITxcStatement st) throws SQLException {
		// Values are matched to columns by position, so an INSERT without an explicit column list
		// cannot be mapped and is refused.
		DMLInsertStatement node = thisVisitor();
		List<RowExpression> rows = node.getRowList();
		List<Identifier> cols = node.getColumnNameList();
		if( cols == null )
			throw new SQLException("INSERT SQL [" + node + "] without column names is not supported!");

		if (rows == null || rows.isEmpty()) {
			throw new IllegalArgumentException("at least one row for INSERT");
		}
		String whereContition = null;
		
		// The anonymous list collects the upper-cased, unescaped column names; if they cover the
		// primary key, the key values are used directly, and any failure there, including the
		// exceptions selectByPK throws, is logged and retried through the auto-increment path.
		if(getTableMeta().isContainsPriKey(new ArrayList<String>() {
			{
				for(Identifier col : cols) {
					add(col.getIdTextUpUnescape());
				}
			}
		}) ) {
			try {
				whereContition = selectByPK(rows, cols, st);
			} catch (Exception ex) {
				logger.error(TxcErrCode.TxcInsertSelectByPKError, ex);

				whereContition = selectByAutoIncreaseKey(rows, cols, st);
			}
		} else
			whereContition = selectByAutoIncreaseKey(rows,cols,st);
		if (logger.isDebugEnabled()) {
			logger.debug("whereSqlAppender:" + whereContition);
		}
		// For example, generated keys 7 and 8 on column ID give " WHERE ID=7 OR ID=8".
		return String.format(" WHERE %s", whereContition);
	}
	
	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement st)
			throws SQLException {
		// An insert has no prior rows to capture, so nothing is queried for the before-image.
		setFrontImage(newTxcTable());
		return getFrontImage();
	}

	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement st)
			throws SQLException {
		if (logger.isDebugEnabled()) {
			TxcTableMeta tableMeta = getTableMeta();
			Map<String, TxcIndex> allIndexes = tableMeta
					.getAllIndexes();
			for (Map.Entry<String, TxcIndex> entry : allIndexes.entrySet()) {
				logger.debug(" [" + entry.getKey() + "--->"
						+ entry.getValue() + "] ");
			}
		}
		// Must run after the insert has executed, because the WHERE clause reads generated keys,
		// which JDBC only exposes once the statement has run.
		String sql = getSelectSql() + getWhereCondition(st);
		setRearImage(executeRear(st, sql));
		return getRearImage();
	}

	/**
	 * Builds one AND group of column = value terms for a single row; loop picks which batch line a
	 * parameter marker reads. Only common-type columns with number, string or marker values
	 * contribute, and bFlag keeps AND strictly between written terms.
	 */
	private void setRow(List<Identifier> cols, RowExpression row, final int loop,final StringBuilder appender) throws SQLException {
		boolean bFlag = true;
		List<Expression> args = row.getRowExprList();
		for (int i = 0; i < args.size(); i++) {
			// Relies on the column list being at least as long as the row's value list.
			String attrName = (cols.get(i)).getIdTextUpUnescape();

			TxcTableMeta tableMeta = getTableMeta();
			TxcColumnMeta colMeta = tableMeta
					.getColumnMeta(attrName);

			if (colMeta.isCommonType()) {

				Object value = null;
				ASTNode arg = args.get(i);
				if (arg instanceof LiteralNumber) {
					LiteralNumber pNumber = (LiteralNumber) arg;
					value = pNumber.getNumber();
				} else if (arg instanceof LiteralString) {
					LiteralString pString = (LiteralString) arg;
					value = pString.getString();
				} else if (arg instanceof ParamMarker) {
					ParamMarker pMarker = (ParamMarker) arg;
					int pMarkerIndex = pMarker.getParamIndex();
					value = getParameterValue(pMarkerIndex, loop);
				}
				
				if (value != null) {
					if (bFlag) {
						bFlag = false;
					} else {
						appender.append(" AND ");
					}
					TxcObjectWapper.appendParamMarkerObject(attrName, value, appender);
				}
			}
		}
	}
	
	/**
	 * SQL style like:
	 * {@code INSERT INTO table_name (col1,col2) VALUES(?,?),(?,?)}
	 * uses the generated keys (or LAST_INSERT_ID()) of the auto increase column,
	 * falling back to matching all inserted fields
	 * @param rows
	 * @param st
	 * @return
	 * @throws SQLException
	 */
	private String selectByAutoIncreaseKey(List<RowExpression> rows, List<Identifier> cols, ITxcStatement st) throws SQLException {
		StringBuilder appender = getNullSqlAppenderBuilder();
		TxcColumnMeta column = getTableMeta().getAutoIncreaseColumn();
		if(column == null)
			throw new IllegalArgumentException("no auto increase column.");
		
		ResultSet rs = null;
		try {
			// Reads keys from the wrapped JDBC statement; if this throws with another SQL state,
			// rs stays null and the all-fields match is used.
			rs = st.getTargetStatement().getGeneratedKeys();
		} catch (SQLException e) {
			// LAST_INSERT_ID() gives the first inserted row's key only, so it serves a single row
			if("S1009".equalsIgnoreCase(e.getSQLState()) && rows.size() == 1 && getParaRow() <= 1) {
				rs = st.getTargetStatement().executeQuery("SELECT LAST_INSERT_ID()");
			}
		}
		
		if(rs != null) {
			boolean bOrFlag = true;
			// Each generated key becomes one OR term on the auto-increment column, e.g. keys 7 and
			// 8 give ID=7 OR ID=8.
			while(rs.next()) {
				if (bOrFlag) {
					bOrFlag = false;
				} else {
					appender.append(" OR ");
				}
				appender.append(column.getColumnName());
				appender.append("=");
				appender.append(rs.getObject(1));
			}
			rs.close();
		}
		else {
			// Without keys, rows are found by matching every inserted common-type value instead.
			selectByAllFields(appender, rows, cols);
		}

		return appender.toString();
	}
	
	private void selectByAllFields(StringBuilder appender,List<RowExpression> rows, List<Identifier> cols) throws SQLException {
			boolean bOrFlag = true;
			// lineNum 0 means literal rows; otherwise only the first row is used, repeated for
			// each batch line, so three lines give three AND groups joined by OR.
			int lineNum = getParaRow();
			if (lineNum == 0) {
				for (RowExpression row : rows) {
					// Null or empty rows are skipped before the separator, so no OR is written for
					// them.
					if(row == null || row.getRowExprList().isEmpty())
						continue;
					
					if (bOrFlag) {
						bOrFlag = false;
					} else {
						appender.append(" OR ");
					}
					setRow(cols,row, 1, appender);
				}
			} else {
				RowExpression row = rows.get(0);

				for (int i = 1; i <= lineNum; i++) {
					if (bOrFlag) {
						bOrFlag = false;
					} else {
						appender.append(" OR ");
					}
					setRow(cols,row, i, appender);
				}
			}
	}

	/**
	 *  concrete the pm SQL statement
	 * @param rows
	 * @param cols
	 * @param appendable
	 * @throws SQLException
	 */
	private void replacePlaceHolder(List<RowExpression> rows, List<Identifier> cols, StringBuilder appendable)
			throws SQLException {
		int mLineNum = getParaRow();
		if (mLineNum == 0) {
			boolean bRowFst = true;
			for (RowExpression row : rows) {
				if (bRowFst)
					bRowFst = false;
				else
					appendable.append(", ");
				appendable.append('(');
				List<Expression> args = row.getRowExprList();
				boolean bFlag = true;
				for (int index = 0; index < args.size(); index++) {
					ASTNode arg = args.get(index);
					if (bFlag) {
						bFlag = false;
					} else {
						appendable.append(", ");
					}
					arg.accept(this);
				}
				appendable.append(')');
			}
		} else {
			// isFst spans all lines and rows, so commas separate every tuple in the flattened
			// list.
			boolean isFst = true;
			for (int line = 1; line <= mLineNum; line++) {
				for (RowExpression row : rows) {
					if (isFst)
						isFst = false;
					else
						appendable.append(", ");
					appendable.append('(');
					List<Expression> args = row.getRowExprList();
					boolean bFlag = true;
					for (int index = 0; index < args.size(); index++) {
						ASTNode arg = args.get(index);
						if (bFlag) {
							bFlag = false;
						} else {
							appendable.append(", ");
						}

						if (arg instanceof ParamMarker) {
							ParamMarker pMarker = (ParamMarker) arg;
							int pMarkerIndex = pMarker.getParamIndex();
							appendSqlValue(getParameterValue(pMarkerIndex, line), appendable);
						} else {
							arg.accept(this);
						}
					}
					appendable.append(')');
				}
			}
		}
	}

	/**
	 * A null value becomes NULL; numbers, booleans and the NullValue singleton are written through
	 * their string form; everything else is single-quoted with MySQL backslash escapes, e.g.
	 * O'Brien becomes 'O\'Brien'.
	 */
	private static void appendSqlValue(Object value, StringBuilder appendable) {
		if (value == null) {
			appendable.append("NULL");
			return;
		}
		// NullValue is compared by identity with its shared instance.
		if (value instanceof Number || value instanceof Boolean || value == NullValue.getInstance()) {
			appendable.append(value);
			return;
		}
		String text = String.valueOf(value);
		appendable.append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\0':
				appendable.append("\\0");
				break;
			case '\n':
				appendable.append("\\n");
				break;
			case '\r':
				appendable.append("\\r");
				break;
			case '\u001a':
				appendable.append("\\Z");
				break;
			case '\\':
				appendable.append("\\\\");
				break;
			case '\'':
				appendable.append("\\'");
				break;
			case '"':
				appendable.append("\\\"");
				break;
			default:
				appendable.append(c);
				break;
			}
		}
		appendable.append('\'');
	}

	/**
	 * Builds an OR of primary-key column = value terms across all rows, skipping non-key columns.
	 * A key the database fills in (zero on an auto-increment column, NULL on an integer-typed
	 * column, or a sequence nextval) sets bNextVal and is resolved from generated keys at the end.
	 */
	private String selectByPK(List<RowExpression> rows, List<Identifier> cols, ITxcStatement st)
			throws SQLException {
		StringBuilder appender = getNullSqlAppenderBuilder();
		int lineNum = getParaRow();
		boolean bOrFlag = true;
		boolean bNextVal = false;
		String pkColName = null;
		if (lineNum == 0) {
			for (RowExpression row : rows) {
				if(row == null || row.getRowExprList().isEmpty())
					continue;
				
				List<Expression> args = row.getRowExprList();
				for(int i=0; i<args.size(); ++i) {
					String attrName = cols.get(i).getIdTextUpUnescape();
					TxcTableMeta tableMeta = getTableMeta();
					
					Map<String, TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
					TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
					if(colMeta == null) {
						// Falls back to the lower-cased name in the full column map when the
						// direct lookup misses.
						colMeta = (TxcColumnMeta) tableMeta.getAllColumns().get(attrName.toLowerCase());
					}	
					if(colMeta.isCommonType()) {
						String tableName = tableMeta.getTableName();
						String colName = colMeta.getColumnName().toUpperCase();
						// The primary-key map is looked up by upper-cased column name; non-key
						// columns add nothing.
						if(index.get(colName) == null)
							continue;

						Object value = null;
						ASTNode arg = args.get(i);
						if (arg instanceof LiteralNumber) {
							LiteralNumber pNumber = (LiteralNumber) arg;
							value = pNumber.getNumber();
							// equals compares against an Integer zero, so only a literal parsed as
							// an Integer matches here.
							if(value != null && value.equals(0)) {
								String autoIncrement = colMeta.getIsAutoincrement();
								// The auto-increment flag is judged by its first character being Y
								// or y.
								if ( (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y') ) ) {
									value = null;
									bNextVal = true;
									pkColName = colName;
								}
							}
						} else if (arg instanceof LiteralString) {
							LiteralString pString = (LiteralString) arg;
							value = pString.getString();
						} else if(arg instanceof LiteralNull) {
							value = NullValue.getInstance();
							int dataType = colMeta.getDataType();
							switch(dataType) {
							case Types.TINYINT:
							case Types.BIGINT:
							case Types.NUMERIC:
							case Types.INTEGER:
							case Types.SMALLINT:
								value = null;
								bNextVal = true;
								pkColName = colName; 
								break;
							default:
								break;
							}
						} else if (arg instanceof Identifier && ((Identifier) arg).isSequenceNextval() ){
							bNextVal = true;
							pkColName = colName;
						} else {
							// Any other value form cannot identify the key, so this throws and the
							// caller falls back to the auto-increment path.
							throw new SQLException("type of pk is:"+ arg.toString());
						}
						
						// In the literal branch the column is qualified with the table name, e.g.
						// T.ID.
						attrName = String.format("%s.%s", tableName, attrName);
						if (value != null) {
							if (bOrFlag) {
								bOrFlag = false;
							} else {
								appender.append(" OR ");
							}
							TxcObjectWapper.appendParamMarkerObject(attrName, value, appender);
						}
						
					}
				}
			}
		} else {
			// Batch branch: every row is expanded per line j, and the NULL and zero checks run
			// after markers are resolved, so bound values can also mark a generated key.
			for (RowExpression row : rows) {
				for (int j=1; j<=lineNum;++j) {
					List<Expression> args = row.getRowExprList();
					for(int i=0; i<args.size(); ++i) {
						String attrName = cols.get(i).getIdTextUpUnescape();
						TxcTableMeta tableMeta = getTableMeta();
						
						Map<String, TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
						TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
						
						if(colMeta.isCommonType()) {
							String colName = colMeta.getColumnName().toUpperCase();
							if(index.get(colName) == null)
								continue;
							
							Object value = null;
							ASTNode arg = args.get(i);
							if (arg instanceof LiteralNumber) {
								LiteralNumber pNumber = (LiteralNumber) arg;
								value = pNumber.getNumber();
							} else if (arg instanceof LiteralString) {
								LiteralString pString = (LiteralString) arg;
								value = pString.getString();
							} else if(arg instanceof LiteralNull) {
								value = NullValue.getInstance();
							} else if(arg instanceof Identifier && ((Identifier) arg).isSequenceNextval() ){
								bNextVal = true;
								pkColName = colName;
							} else if (arg instanceof ParamMarker) {
								ParamMarker pMarker = (ParamMarker) arg;
								int pMarkerIndex = pMarker.getParamIndex();
								value = getParameterValue(pMarkerIndex, j);
							}
							
							if((value != null) && (value == NullValue.getInstance())) {
								int dataType = colMeta.getDataType();
								switch(dataType) {
								case Types.TINYINT:
								case Types.BIGINT:
								case Types.NUMERIC:
								case Types.INTEGER:
								case Types.SMALLINT:
									value = null;
									bNextVal = true;
									pkColName = colName; 
									break;
								default:
									break;
								}
							} else if((value != null) && (value instanceof Number) && ((Number)value).longValue() == 0) {
								String autoIncrement = colMeta.getIsAutoincrement();
								if ( (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y') ) ) {
									value = null;
									bNextVal = true;
									pkColName = colName;
								}
							}
							
							if (value != null) {
								if (bOrFlag) {
									bOrFlag = false;
								} else {
									appender.append(" OR ");
								}
								TxcObjectWapper.appendParamMarkerObject(attrName, value, appender); 
							}
						}
					}
				}
			}
		}
		
		// Generated keys come from the statement wrapper here, not from its target statement. Zero
		// keys, a missing result set or no key column name all throw, which getWhereCondition
		// turns into the auto-increment fallback.
		if(bNextVal) {
			
			ResultSet rs = st.getGeneratedKeys();
			if(rs != null && !StringUtils.isEmpty(pkColName)) {
				
				int genPkCount = 0;
				while(rs.next()) {
					if (bOrFlag) {
						bOrFlag = false;
					} else {
						appender.append(" OR ");
					}
					appender.append(pkColName);
					appender.append("=");
					appender.append(rs.getObject(1));
					genPkCount++;
				}
				rs.close();
				
				if(genPkCount == 0)
					throw new IllegalArgumentException("pk is not generated id " + pkColName); 
			} else {
				throw new IllegalArgumentException("pk is not generated id or pk column is invalid " + pkColName); 
			}
		}
		
		return appender.toString();
	}
}
