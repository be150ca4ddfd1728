/*
 * Keeps the "txc_undo_log" table in step with branch transactions: it writes each branch's undo
 * record through the connection, deletes records when branches commit, replays them when branches
 * roll back, and purges old rows. branchCommit groups contexts by database name and deletes their
 * rows in batches of 100. It removes each batch that succeeds from the caller's list; retry-mode
 * contexts are sent to RtExecutor instead. branchRollback works on one connection with autocommit
 * off: it locks the branch's row, checks each rear image against the live rows unless a rollback
 * rule is set, runs the undo executor for each record, then deletes the row and commits. When a
 * SQL error message mentions read-only mode or a denied command, rollback and cleaning are retried
 * on other data sources in the same group.
 */
package com.taobao.txc.resourcemanager.executor;

import com.alibaba.fastjson.JSON;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.ContextStep2;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.executor.api.ITxcLogManager;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.undo.AbstractUndoExcutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcLogManager implements ITxcLogManager {
	private final static LoggerWrap logger = LoggerInit.logger;
	/**
	 * Static table name that every SQL statement built in this class targets, shared by all
	 * instances.
	 */
	private static String txcLogTableName = "txc_undo_log";
	/**
	 * Running count of committed branches across all instances, updated only while debug logging
	 * is enabled.
	 */
	private static int committedNum = 0;
	//application ip
	private static String hostIp = getHostIp();

	/**
	 * Returns InetAddress.getLocalHost().toString(), which has the form "hostname/address", or an
	 * empty string when the local host cannot be resolved; flushUndoLog tags its log lines with
	 * it.
	 */
	private static String getHostIp() {
		String hostIp = "";
		try {
			hostIp = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {

		}
		return hostIp;
	}

	/**
	 * Collects the distinct server values of undo rows modified after the date
	 * TxcString.getDateBeforeNow(3) returns, or an empty set when neither query runs.
	 */
	public static Set<String> getAtServerList(JdbcTemplate template) {
		int size = 1000;
		Set<String> ServerList = new HashSet<String>();
		String targetDate = TxcString.getDateBeforeNow(3);
		List<?> ret = null;
		String baseSql = "select id, server, status from " + txcLogTableName;
		// Two forms of one query: a quoted date literal with LIMIT 1000, then a to_date form with
		// no limit; the second is tried only if the first throws.
		StringBuilder sql[] = new StringBuilder[2];
		sql[0] = new StringBuilder(baseSql).append(" WHERE gmt_modified > '").append(targetDate).append("' limit ")
				.append(size);
		sql[1] = new StringBuilder(baseSql).append(" WHERE gmt_modified > to_date('").append(targetDate)
				.append("','yyyy-mm-dd')");
		// The loop breaks on the first query that runs without an exception, and every exception
		// is swallowed, so ret stays null only when both fail.
		for (int i = 0; i < 2; i++) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(sql[i].toString());
				}
				ret = template.queryForList(sql[i].toString());
				break;
			} catch (Exception e) {

			}
		}
		if (ret == null) {
			return ServerList;
		}
		for (Object o : ret) {
			// Result-map keys depend on the driver, so the lower-case column name is tried first
			// and then the upper-case one.
			String server = (String) ((Map<?, ?>) o).get("server");
			if (server == null) {
				server = (String) ((Map<?, ?>) o).get("SERVER");
			}
			ServerList.add(server);
		}
		if (ServerList.size() > 0) {
			logger.info(ServerList.toString());
		}

		return ServerList;
	}

	/**
	 * Same query and fallback as getAtServerList, but keeps the server only from rows whose status
	 * matches LogType.RT_JOURNEL's value.
	 */
	public static Set<String> getRtServerList(JdbcTemplate template) {
		int size = 1000;
		Set<String> ServerList = new HashSet<String>();
		String targetDate = TxcString.getDateBeforeNow(3);
		List<?> ret = null;
		String baseSql = "select id, server, status from " + txcLogTableName;
		StringBuilder sql[] = new StringBuilder[2];
		sql[0] = new StringBuilder(baseSql).append(" WHERE gmt_modified > '").append(targetDate).append("' limit ")
				.append(size);
		sql[1] = new StringBuilder(baseSql).append(" WHERE gmt_modified > to_date('").append(targetDate)
				.append("','yyyy-mm-dd')");
		for (int i = 0; i < 2; i++) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(sql[i].toString());
				}
				ret = template.queryForList(sql[i].toString());
				break;
			} catch (Exception e) {

			}
		}
		if (ret == null) {
			return ServerList;
		}
		for (Object o : ret) {
			Number status = (Number) ((Map<?, ?>) o).get("status");
			if (status == null) {
				status = (Number) ((Map<?, ?>) o).get("STATUS");
			}
			String server = (String) ((Map<?, ?>) o).get("server");
			if (server == null) {
				server = (String) ((Map<?, ?>) o).get("SERVER");
			}
			// Status is compared by its string form, so the numeric type the driver returns does
			// not matter as long as it prints the same digits.
			if (status.toString().equalsIgnoreCase(String.valueOf(LogType.RT_JOURNEL.getValue()))) {
				ServerList.add(server);
			}
		}
		if (ServerList.size() > 0) {
			logger.info(ServerList.toString());
		}

		return ServerList;
	}

	/**
	 * Returns one map per matching row, holding the server column for the given xid and branch id,
	 * which are bound as parameters.
	 */
	public static List<?> getServerList(JdbcTemplate template, String xid, long bid) {
		String sql = String.format("select server from %s where xid=? and branch_Id=?", txcLogTableName);
		if (logger.isDebugEnabled()) {
			logger.debug(sql);
		}
		return template.queryForList(sql, new Object[] { xid, bid });
	}

	/**
	 * Logs the encoded undo record, or "null txc_undo_log" when there is none, together with the
	 * transaction id, database name and host ip, then writes it to the undo table through the
	 * connection.
	 */
	public static void flushUndoLog(ITxcConnection conn, TxcRuntimeContext txcLog) throws SQLException {
		String log = null;
		if (null == txcLog) {
			log = "null txc_undo_log";
		} else {
			log = txcLog.encode();
		}
		logger.info(String.format("[%d] %s [%s] [%s]", TxcContext.getTransactionId(), log, getDbKey(conn), hostIp));

		if (logger.isAnalyzeEnabled()) {
			// The result of this first getLastCost call is discarded; the value logged in the
			// finally block is read once the write has finished.
			AnalyzeLogger.getInstance().getLastCost();
			// e2 tells the finally block whether to log a success record (field 1) or a failure
			// record (field 0); the original exception is still rethrown.
			SQLException e2 = null;
			try {
				conn.flushUndoLog(txcLog, txcLogTableName);
			} catch (SQLException e) {
				e2 = e;
				throw e;
			} finally {
				if (null == e2) {
					logger.analyze("tran.undolog", "{}|1|{}|{}||{}|{}", TxcContext.getCurrentXid(),
							AnalyzeLogger.getInstance().getLastCost(), txcLog.getInforCosts(), getDbKey(conn), log);
				} else {
					String emsg = e2.getMessage();
					if (null != emsg) {
						// '|' delimits the analyze fields, so any '|' in the message is replaced
						// with the unit-separator character.
						emsg = emsg.replace('|', '\u001F');
					} else {
						emsg = "unknown";
					}
					logger.analyze("tran.undolog", "{}|0|{}|{}|{}|{}|{}", TxcContext.getCurrentXid(),
							AnalyzeLogger.getInstance().getLastCost(), txcLog.getInforCosts(), emsg, getDbKey(conn),
							log);
				}
			}
		} else {
			conn.flushUndoLog(txcLog, txcLogTableName);
		}
	}

	@Override
	public void branchCommit(ContextStep2 context) throws SQLException {
		branchCommit(Arrays.asList(context));
	}

	/**
	 * Splits targe into consecutive chunks of at most size elements; size must be positive.
	 * Example: 250 items with size 100 gives arrSize 2+1 = 3, with chunks holding indexes 0–99,
	 * 100–199 and 200–249. An empty list gives no chunks.
	 */
	public List<List> createList(List targe, int size) {
		List<List> listArr = new ArrayList<List>();
		//获取被拆分的数组个数  
		int arrSize = targe.size() % size == 0 ? targe.size() / size : targe.size() / size + 1;
		for (int i = 0; i < arrSize; i++) {
			List sub = new ArrayList();
			//把指定索引数据放入到list中  
			for (int j = i * size; j <= size * (i + 1) - 1; j++) {
				// Only the last chunk can reach this bound, when it is shorter than size.
				if (j <= targe.size() - 1) {
					sub.add(targe.get(j));
				}
			}
			listArr.add(sub);
		}
		return listArr;
	}

	@Override
	public void branchCommit(List<ContextStep2> contexts) throws SQLException {
		if (contexts == null) {
			return;
		}
		if (contexts.size() <= 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("total:").append(contexts.size());
		Map<String, List<ContextStep2>> map = new HashMap<String, List<ContextStep2>>();
		// The contexts list is grouped while its monitor is held.
		synchronized (contexts) {
			Iterator<ContextStep2> it = contexts.iterator();
			while (it.hasNext()) {
				ContextStep2 c = it.next();
				// Retry-mode contexts run their stored retry SQL through RtExecutor and are
				// neither grouped nor removed from contexts here.
				if (c.getCommitMode().getValue() == CommitMode.COMMIT_RETRY_MODE.getValue()) {
					RtExecutor.executeSql(c.getXid(), c.getBranchId(), c.getDbname(), c.getRetrySql());
					continue;
				}
				//按dbname对context进行分组
				List<ContextStep2> list = map.get(c.getDbname());
				if (list == null) {
					list = new ArrayList<ContextStep2>();
					map.put(c.getDbname(), list);
				}
				list.add(c);
			}
		}
		// Summary such as "total:3, db1:2": retry-mode contexts count toward total but not toward
		// any database.
		for (String dbname : map.keySet()) {
			sb.append(", ").append(dbname).append(":").append(map.get(dbname) == null ? 0 : map.get(dbname).size());
		}
		logger.info(sb.toString());
		String errorMessage = null;
		for (String dbname : map.keySet()) {
			List<ContextStep2> lists = map.get(dbname);
			if (lists != null && lists.size() > 0) {
				// Each batch of up to 100 branch ids becomes one delete statement, run on its own
				// connection that is closed afterwards.
				List<List> llists = createList(lists, 100);
				for (List<ContextStep2> ll : llists) {
					if (logger.isDebugEnabled()) {
						for (ContextStep2 c : ll) {
							logger.debug(String.format("%s:%d branchCommit %s", c.getXid(), c.getBranchId(), dbname));
						}
					}
					ITxcConnection txcConn = null;
					if (ll.size() > 0) {
						try {
							txcConn = (ITxcConnection) TxcAtomDataSourceHelper.getTxcDataSource(dbname).getConnection();
							deleteUndoLog(ll, txcConn);
							if (logger.isDebugEnabled()) {
								committedNum += ll.size();
								logger.debug("total committed branches:" + committedNum);
							}
							// Only a batch whose delete succeeded is removed from the caller's
							// list, so contexts that failed stay there.
							contexts.removeAll(ll);
							ll.clear();
						} catch (Exception e) {
							if (errorMessage == null)
								errorMessage = e.getMessage();
						} finally {
							if (txcConn != null) {
								txcConn.close();
							}
						}
					}
				}
			}
		}
		if (errorMessage != null) {
			throw new TxcException(errorMessage);
		}
	}

	@Override
	public void branchRollback(ContextStep2 context) throws SQLException {
		// Rolls back one branch on its own data source. A TxcException passes through unchanged,
		// and exceptions that are not SQLExceptions are wrapped in one.
		ITxcDataSource db = TxcAtomDataSourceHelper.getTxcDataSource(context.getDbname());
		logger.info(String.format("[%d:%d] start branchRollback [%s]", TxcXID.getTransactionId(context.getXid()),
				context.getBranchId(), db.getDbName()));
		try {
			_branchRollback(context, db);
		} catch (Exception e) {
			if (e instanceof TxcException) {
				throw (TxcException) e;
			} else if (e instanceof SQLException) {
				// Read-only or permission-denied errors trigger failover to the other data sources
				// in the group; if none succeeds, the original SQLException is rethrown.
				if (e.getMessage().indexOf("--read-only") != -1
						|| e.getMessage().indexOf("command denied to") != -1) {
					logger.info(String.format("Start failOver rollback branchId:[%d] [%s]", context.getBranchId(),
							db.getDbName()));
					Iterator<ITxcDataSource> failOverDsList = TxcAtomDataSourceHelper.getOtherDsInSameGroup(db);
					if (failOverBranchRollback(context, failOverDsList)) {
						return;
					}
				}
				throw (SQLException) e;
			} else {
				throw new SQLException(e);
			}
		}

	}

	public void deleteUndoLog(ContextStep2 context, ITxcConnection template) throws SQLException {
		deleteUndoLog(Arrays.asList(context), template);
	}

	/**
	 * Mutable counters passed into _cleanOldTxcLog, so the totals reached before an exception can
	 * still be logged.
	 */
	class CleanResult {
		long totalClean = 0;
		long round = 0;
	}

	/**
	 * 清理用完的undo_log
	 * 
	 * @param cleanOldTxcDays
	 *            仅保留几天的Undo_log
	 * @throws SQLException
	 */
	@Override
	public void cleanOldTxcLog(Integer cleanOldTxcDays) throws SQLException {
		// Removes undo rows older than the given number of days from every cached data source, at
		// most 100 rows per round. A null argument keeps the default of 7 days; zero or a negative
		// value disables cleaning.
		int cleanRequire = 100;
		int cleanDays = 7;
		if (null != cleanOldTxcDays) {
			if (cleanOldTxcDays <= 0) {
				return;
			}
			cleanDays = cleanOldTxcDays;
		}
		for (String dbKey : TxcAtomDataSourceHelper.getCacheDataSourceMap().keySet()) {
			ITxcDataSource db = (ITxcDataSource) TxcAtomDataSourceHelper.getCacheDataSourceMap().get(dbKey);
			long startTime = System.currentTimeMillis();
			CleanResult cleanResult = new CleanResult();
			try {
				_cleanOldTxcLog(db, cleanDays, cleanRequire, cleanResult);
			} catch (Exception e) {
				// Errors other than read-only or denied commands are logged and the loop moves on
				// to the next data source; those two kinds switch to failover cleaning in the same
				// group.
				if (e.getMessage().indexOf("--read-only") == -1 && e.getMessage().indexOf("command denied to") == -1) {
					logger.error(String.format("clean all of old undo log failed with days:%d round:%d", cleanDays,
							cleanResult.round), TxcErrCode.CleanOldTxcLogError, e);
				} else {
					logger.info(String.format("start failOver clean old txc log days:%d ...", cleanDays));
					Iterator<ITxcDataSource> failOverDsList = TxcAtomDataSourceHelper.getOtherDsInSameGroup(db);
					failOverCleanOldTxcLog(cleanDays, cleanRequire, db.getGroupKey(), failOverDsList);
				}
			} finally {
				long endTime = System.currentTimeMillis();
				logger.info(String.format(
						"clean old undo log dbKey:%s appName:%s dbName:%s total:%d with days:%d cost:%d ms", dbKey,
						db.getAppName(), db.getDbName(), cleanResult.totalClean, cleanDays, (endTime - startTime)));
			}

		}
	}

	/**
	 * Builds a single "delete ... where id in (...)" from the branch ids joined by commas; for
	 * example, ids 11 and 12 give "where id in (11,12)". The delete is not committed here, so in
	 * the rollback path it joins the caller's open transaction. Any Throwable is logged and
	 * rethrown as a SQLException.
	 */
	public void deleteUndoLog(List<ContextStep2> contexts, ITxcConnection txcConn) throws SQLException {
		if (contexts.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		StringBuilder sqlsb = new StringBuilder("delete from ");
		sqlsb.append(txcLogTableName);
		sqlsb.append(" where id in (");
		boolean flag = false;
		for (ContextStep2 c : contexts) {
			if (flag) {
				sb.append(",");
			} else {
				flag = true;
			}
			sb.append(c.getBranchId());
		}
		String ids = sb.toString();
		sqlsb.append(ids).append(")");
		long start = System.currentTimeMillis();
		PreparedStatement pst = null;
		try {
			pst = txcConn.getTargetConnection().prepareStatement(sqlsb.toString());
			pst.executeUpdate();
		} catch (Throwable e) {
			logger.error(TxcErrCode.DBDeleteUndoError, e);
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		} finally {
			if (pst != null) {
				pst.close();
			}
			long end = System.currentTimeMillis();
			logger.info(String.format("delete [%s] cost %d ms.", ids, (end - start)));
		}
	}

	/**
	 * Reads the branch's status-0 row FOR UPDATE, which locks it in the caller's transaction until
	 * commit or rollback, and decodes it with TxcRuntimeContext.decode. A null or empty log string
	 * yields null.
	 */
	private TxcRuntimeContext selectUndoLog(String txid, long branchId, ITxcConnection conn)
			throws SQLException, IOException {
		String sql = String.format("select * from %s where status = 0 and id = %d order by id desc for update",
				txcLogTableName, branchId);
		logger.info(String.format("[%d:%d] [%s]", TxcXID.getTransactionId(txid), branchId, sql));
		List<TxcRuntimeContext> contents = new ArrayList<TxcRuntimeContext>();
		long start = 0;
		if (logger.isDebugEnabled()) {
			start = System.currentTimeMillis();
		}
		try {
			String log = conn.getUndoLog(conn, sql);
			if (StringUtils.isNotEmpty(log)) {
				TxcRuntimeContext c = TxcRuntimeContext.decode(log);
				contents.add(c);
			}
		} finally {
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug(String.format("selectUndoLog:[%s] cost %d ms.", sql, (end - start)));
			}
		}
		if (contents == null || contents.size() == 0) {
			logger.info(String.format("[%s:%d] no txc_undo_log", txid, branchId));
			return null;
		}
		if (contents.size() > 1) {
			String errorLog = String.format("[%s:%d] check txc_undo_log, trx info duplicate", txid, branchId);
			logger.info(errorLog);
			throw new TxcException(errorLog);
		}
		int no = 0;
		TxcRuntimeContext resultContext = contents.get(0);
		// Logs every record's SQL numbered within the list, for example [1/3], [2/3], [3/3].
		for (RollbackInfor info : resultContext.getInforList()) {
			logger.info(String.format("[%d:%d] [%d/%d] [%s]", TxcXID.getTransactionId(txid), branchId, ++no,
					resultContext.getInforList().size(), info.getSql()));
		}
		return resultContext;
	}

	/**
	 * Takes the table name from the front image, or from the rear image when the front image has
	 * none, and gives both images the same cached table meta.
	 */
	protected void setTableMeta(ITxcConnection conn, RollbackInfor info) throws SQLException {
		TxcTable o = info.getFrontImage();
		TxcTable p = info.getRearImage();
		String tablename = o.getTableName() == null ? p.getTableName() : o.getTableName();
		TxcTableMeta tablemeta = TxcMetaCache.getTableMeta(conn, tablename);
		o.setTableMeta(tablemeta);
		p.setTableMeta(tablemeta);
	}

	/**
	 * Re-runs the record's select with its where condition FOR UPDATE, which locks the rows, and
	 * compares the resulting TxcTable with the logged rear image by their string forms. A
	 * SQLException is wrapped with whatever comparison text had been gathered so far.
	 */
	protected void checkDirtyRead(ITxcConnection conn, RollbackInfor info) throws SQLException {
		String selectSql = String.format("%s %s FOR UPDATE", info.getSelectSql(), info.getWhereCondition());
		String valueByLog = "";
		String valueBySql = "";
		StringBuilder retLog = new StringBuilder();
		long start = System.currentTimeMillis();
		try {
			TxcTable p = info.getRearImage();
			valueByLog = p.toString();
			retLog.append("--Log:[");
			retLog.append(valueByLog);
			retLog.append("]");
			TxcTable t = new TxcTable();
			t.setTableMeta(p.getTableMeta());
			t.addLines(conn, selectSql);
			valueBySql = t.toString();
			retLog.append("--Db[");
			retLog.append(valueBySql);
			retLog.append("]");
		} catch (SQLException e) {
			throw new TxcException(e,
					info.getXid() + ":" + info.getBid() + "checkDirtyRead error:" + retLog.toString());
		} finally {
			logger.info("[" + TxcXID.getTransactionId(info.getXid()) + ":" + info.getBid() + "]  [" + selectSql
					+ "]  [ cost " + (System.currentTimeMillis() - start) + " ms]");
		}
		//insert语句回滚时回滚后镜像为空，所以不需要做脏回滚检查
		if (!valueByLog.equals(valueBySql) && (info.sqlType != SqlType.INSERT || !StringUtils.isEmpty(valueBySql))) {
			// Reached only when the strings differ, unless this is an INSERT record whose query
			// now returns nothing; the LOGICERROR exception carries both values.
			throw new TxcException(ResultCode.LOGICERROR.getValue(), "dirty read:" + retLog.toString());
		}

	}

	/**
	 * Formats the connection as "conn:<hashCode>:<TRUE|FALSE>"; %B prints the autocommit flag in
	 * upper case. Any Throwable yields null.
	 */
	public static String getConnInfor(ITxcConnection txcConn) {
		String infor = null;
		try {
			Connection conn = txcConn.getTargetConnection();

			infor = String.format("conn:%d:%B", conn.hashCode(), conn.getAutoCommit());
		} catch (Throwable e) {
		}
		return infor;
	}

	/**
	 * Returns the data source's database name, or null on any Throwable, for use in log lines.
	 */
	public static String getDbKey(ITxcConnection txcConn) {
		String dbkey = null;
		try {
			dbkey = txcConn.getTxcDataSource().getDbName();
		} catch (Throwable e) {
		}
		return dbkey;
	}

	/**
	 * Undo, delete and commit run in one transaction on one connection. The finally block rolls
	 * back anything left uncommitted, restores autocommit and closes the connection, including
	 * when no undo row was found.
	 */
	private void _branchRollback(ContextStep2 context, ITxcDataSource db) throws SQLException, IOException {
		ITxcConnection conn = null;
		try {
			conn = (ITxcConnection) db.getConnection();
			conn.getTargetConnection().setAutoCommit(false);
			TxcRuntimeContext undolog = selectUndoLog(context.getXid(), context.getBranchId(), conn);
			if (undolog == null) {
				return;
			}

			// Records are applied from last to first, so later changes are undone before earlier
			// ones; three records are processed at indexes 2, 1, 0.
			for (int i = undolog.getInforList().size(); i > 0; --i) {
				RollbackInfor info = undolog.getInforList().get(i - 1);
				// The xid and branch id are stored on the record so that checkDirtyRead's error
				// messages can name the branch.
				info.setXid(context.getXid());
				info.setBid(context.getBranchId());
				logger.info(String.format("[%d:%d] [%s]", TxcXID.getTransactionId(context.getXid()),
						context.getBranchId(), info.getSql()));
				logger.info("branch info:" + JSON.toJSONString(info));
				setTableMeta(conn, info);
				//未指定回滚规则时才检查脏回滚
				if (info.getRollbackRule() == null || info.getRollbackRule().isEmpty()) {
					checkDirtyRead(conn, info);
				}
				AbstractUndoExcutor.createTxcUndoExcutor(info).rollback(conn);
			}
			// Deleting the row in the same transaction means the undo and the removal of its log
			// become durable together at commit.
			deleteUndoLog(context, conn);
			conn.getTargetConnection().commit();
		} finally {
			if (conn != null) {
				// Any work not committed above is discarded before autocommit is restored.
				try {
					conn.getTargetConnection().rollback();
				} catch (SQLException e) {
					logger.warn("branchRollback discard failed: " + e.getMessage());
				}
				conn.getTargetConnection().setAutoCommit(true);
				conn.close();
			}
		}
	}

	/**
	 * Tries each remaining data source in iterator order and returns true on the first rollback
	 * that succeeds. Failures are logged and skipped, and false is returned once the iterator is
	 * exhausted.
	 */
	private boolean failOverBranchRollback(ContextStep2 context, Iterator<ITxcDataSource> dbList) throws SQLException {
		while (dbList.hasNext()) {
			ITxcDataSource db = dbList.next();
			try {
				logger.info(String.format("[%d:%d] start failOver branchRollback [%s]",
						TxcXID.getTransactionId(context.getXid()), context.getBranchId(), db.getDbName()));
				_branchRollback(context, db);
				return true;
			} catch (Exception e) {
				logger.info(String.format("failOver rollback branchId:[%d] [%s] failed.", context.getBranchId(),
						db.getDbName()));
			}
		}
		return false;
	}

	/**
	 * Calls cleanOldUndoLog repeatedly, using a fresh connection each round, until a round removes
	 * fewer than cleanRequire rows. Example: 250 old rows at 100 per round give rounds of 100, 100
	 * and 50, so round is 3 and totalClean is 250.
	 */
	private void _cleanOldTxcLog(ITxcDataSource db, int cleanDays, int cleanRequire, CleanResult cleanResult)
			throws SQLException {
		ITxcConnection conn = null;
		try {
			conn = (ITxcConnection) db.getConnection();
			while (true) {
				int count = conn.cleanOldUndoLog(txcLogTableName, cleanDays, cleanRequire);
				cleanResult.totalClean += count;
				cleanResult.round++;
				if (count < cleanRequire) {
					break;
				}
				if (null != conn) {
					conn.close();
				}
				conn = (ITxcConnection) db.getConnection();
			}
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	/**
	 * Cleans with each data source in turn until one finishes without an exception. The warning is
	 * logged only when the iterator had no data sources at all; if every one fails, only the
	 * per-source errors are logged.
	 */
	private void failOverCleanOldTxcLog(int cleanDays, int cleanRequire, String groupKey, Iterator<ITxcDataSource> dbList)
			throws SQLException {
		ITxcDataSource db = null;
		while (dbList.hasNext()) {
			CleanResult cleanResult = new CleanResult();
			db = dbList.next();
			try {
				_cleanOldTxcLog(db, cleanDays, cleanRequire, cleanResult);
			} catch (Exception e) {
				logger.error(String.format("failOver clean all of old undo log failed with days:%d total:%d round:%d",
						cleanDays, cleanResult.totalClean, cleanResult.round), TxcErrCode.CleanOldTxcLogError, e);
				continue;
			}
			break;
		}
		if (db == null) {
			logger.warn(String.format("no match failOver datasource for clean old log [%s]", groupKey));
		}

	}
}
