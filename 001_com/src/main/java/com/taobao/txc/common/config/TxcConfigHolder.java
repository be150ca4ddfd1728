/*
 * Routes every configuration read, write, listener and dynamic-rule subscription either to
 * ConsoleConfig or to DiamondUtil/DefaultTxcConfigUtil, chosen by the static isConsoleConfig flag.
 * Typed getters read a rule for a vgroup or for the static group, and fall back to fixed defaults
 * when the value is empty or does not parse. setGroup must run before the group-scoped getters,
 * because it sets that group and caches the undo-log record limits. The same singleton also
 * batches scored alerts and publishes them asynchronously at most once per interval. It also keeps
 * a two-way map between server addresses and their VIPs.
 */
package com.taobao.txc.common.config;

import com.taobao.middleware.logger.Level;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcIsolation;
import com.taobao.txc.common.util.http.HttpSecurity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 配置文件管理器<br>
 */
public class TxcConfigHolder {
	
	private static final LoggerWrap logger = LoggerInit.logger;
	/**
	 * Shared singleton that owns the alert executor, alert counters and address maps used by every
	 * caller.
	 */
	private static final TxcConfigHolder instance = new TxcConfigHolder();
	
	/**
	 * Read once from system properties in the static block below.
	 */
	static public final String FORCE_CONSOLE = "txc.force.console";
	static public final String loggerLevelKey = "txc.log.level";
	static public final String checkAuthKey = "txc.check.auth";  
	static public final String cleanOldUndoLogDaysKey =  "txc.clean.days";  
	static public final String weightKey =  "txc.weight";  
	static public final String vipSkipKey =  "txc.vip.skip";  
	static public final String skipVipKey =  "txc.skip.vip";
	static public final String enableDegrade = "txc.degrade.enable"; 
	static public final String degradeCount = "txc.degrade.count";
	static public final String upgradeCount = "txc.upgrade.count";
	static public final String enableClusterSwitch = "txc.cluster.switch.enable";
	static public final String clusterSwitchThreshold = "txc.cluster.switch.threshold";
	static public final String disableTxc = "txc.disable";
	static public final String reentry4drds = "txc.drds.reentry";
	static public final String enableAnalyze = "txc.analyze.enable";
	static public final String analyzeClean = "txc.analyze.clean";
	static public final String tableKeywordsKey = "txc.table.keywords";
	static public final String checkAuthLevel = "txc.check.authlevel";
	static public final String dummyRule = "txc.dummy";
	private static final String tidInterval = "txc.tid.interval";
	private static final String backlogKey = "txc.backlog";
	private static final String recordLimitWarnKey = "txc.recordlimit.warn";
	private static final String recordLimitErrorKey = "txc.recordlimit.error";
	private static final String hexUndoLogKey = "txc.hex.undolog";
	private static final String serverlimitTimesKey = "txc.limit.times";
	
	/**
	 * Picks the backend for every routed call below; it is read on each call, so flipping it
	 * redirects later calls.
	 */
	public static boolean isConsoleConfig = false; // 是否使用控制台配置
	/**
	 * Value remembered from the last non-empty reentry rule, starting as true.
	 */
	private boolean lastReentry4drds = true;  
	/**
	 * Group used by getters that take no vgroup argument; it stays null until setGroup is called.
	 */
	static private String group = null;
	/**
	 * Cached by setGroup and 0 before that.
	 */
	private static int recordLimitWarn = 0;
	private static int recordLimitError = 0;
	
	/**
	 * Rule reader used whenever console config is off; keys are looked up under the
	 * "com.taobao.txc.rules." prefix.
	 */
	private DefaultTxcConfigUtil diamondConfig = new DefaultTxcConfigUtil("com.taobao.txc.rules.");
	private static String instanceId = null;
	
	static {
		try {
			String forceConsole = System.getProperty(FORCE_CONSOLE);
			if(!StringUtils.isEmpty(forceConsole)) {
				// "1" or any case of "true" forces console config; setConsoleConfig can still
				// change the flag later.
				if(forceConsole.equals("1") || Boolean.valueOf(forceConsole)) {
					isConsoleConfig = true;
					System.out.println("txc force console config is true");
				}
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Looks at the instanceId property first, then cluster, and keeps the first non-empty result;
	 * while both are unset, every call reads the properties again.
	 */
	public static String getInstanceId() {
		if (instanceId == null || instanceId.length() == 0) {
			instanceId = System.getProperty("instanceId");
		}
		if (instanceId == null || instanceId.length() == 0) {
			instanceId = System.getProperty("cluster");
		}
		return instanceId;
	}
	
	public static String getGroup() {
		return group;
	}
	
	/**
	 * The group is assigned before the record limits are read, so the limits come from the new
	 * group; the limits are refreshed only here, and later rule changes are not seen until
	 * setGroup runs again.
	 */
	public static void setGroup(String group) {
		TxcConfigHolder.group = group;
		LoggerInit.logger.getDynamicLogLevel();
		recordLimitWarn = instance.getRecordLimitWarn0();
		recordLimitError = instance.getRecordLimitError0();
	}
	
	public int getRecordLimitWarn() {
		return recordLimitWarn;
	}
	
	public int getRecordLimitError() {
		return recordLimitError;
	}
	
	
	/**
	 * A txc.console.config property set to anything other than "true" (for example "false" or
	 * "no") blocks this setter; an empty or absent property lets the argument through.
	 */
	public static void setConsoleConfig(boolean isConsoleConfig) {
		
		String consoleConfig = System.getProperty("txc.console.config");
		
		try{
			if (!StringUtils.isEmpty(consoleConfig) && !Boolean.parseBoolean(consoleConfig)) {
				System.out.println("Manually turn off console config");
			} else {
				TxcConfigHolder.isConsoleConfig = isConsoleConfig;
			}
			
		}catch(Exception e){
			TxcConfigHolder.isConsoleConfig = isConsoleConfig;
		}
		
	}
	
	public static boolean isConsoleConfig() {
		return isConsoleConfig;
	}

	public static TxcConfigHolder getInstance() {
		return instance;
	}
	
	public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
		if (isConsoleConfig) {
			return ConsoleConfig.getInstance().getConfig(dataId, group, timeoutMs);
		} else {
			return DiamondUtil.current().getConfig(dataId, group, timeoutMs);
		}
	}

	public String getConfig(String dataId, String group) {
		if (isConsoleConfig) {
			return ConsoleConfig.getInstance().getConfig(dataId, group);
		} else {
			return DiamondUtil.current().getConfig(dataId, group);
		}
	}
	
	/**
	 * Registers the callback for changes to key in group on whichever backend is selected.
	 */
	public void getRuleDynamic(String key, String group, IConfigCallback userCallback) {
		if(isConsoleConfig) {
			ConsoleConfig.getInstance().addRuleDynamic(key, group, userCallback);
		} else {
			diamondConfig.getValueDynamic(key, group, userCallback);
		}
	}

	public boolean putSingle(String dataId, String group, String content) {
		if (isConsoleConfig) {
			return ConsoleConfig.getInstance().putSingle(dataId, group, content);
		} else {
			return DiamondUtil.current().publishSingle(dataId, group, content);
		}
	}
	
	/**
	 * httpSecurity is used only on the console path; the DiamondUtil path publishes without it.
	 */
	public boolean putSingle(String dataId, String group, String content, HttpSecurity httpSecurity) {
		if (isConsoleConfig) {
			return ConsoleConfig.getInstance().putSingle(dataId, group, content, httpSecurity);
		} else {
			return DiamondUtil.current().publishSingle(dataId, group, content);
		}
	}

	public boolean putAggr(String dataId, String group, String datumId, String content) {
		if (isConsoleConfig()) {
			return ConsoleConfig.getInstance().putAggr(dataId, group, datumId, content);
		} else {
			return DiamondUtil.current().publishAggr(dataId, group, datumId, content);
		}
	}

	public boolean removeAggr(String dataId, String group, String datumId) {
		if (isConsoleConfig()) {
			return ConsoleConfig.getInstance().removeAggr(dataId, group, datumId);
		} else {
			return DiamondUtil.current().removeAggr(dataId, group, datumId);
		}
	}

	public void addListener(String dataId, String group, final ITxcManagerListener listener) {
		if (isConsoleConfig) {
			ConsoleConfig.getInstance().addListener(dataId, group, listener);
		} else {
			DiamondUtil.current().addListener(dataId, group, listener);
		}
	}
	
	public void removeListener(String dataId, String group, ITxcManagerListener listener) {
		if(isConsoleConfig) {
			ConsoleConfig.getInstance().removeListener(dataId, group, listener);
		} else {
			DiamondUtil.current().removeListener(dataId, group, listener);
		}
	}

	/*
	 * * 统一的获取配置方法，本地配置文件或控制台配置的获取配置方式统一
	 */
	public String getRuleValue(String vgroupname, String key) {
		if (isConsoleConfig) {
			return ConsoleConfig.getInstance().getRuleValue(vgroupname, key);
		} else {
			return diamondConfig.getValue(vgroupname, key);
		}
	}
	
	public boolean isTxcDisable(String vgroupname) {
		String isTxcDisable = getRuleValue(vgroupname,disableTxc);
		// Only a case-insensitive "true" disables; null or any other text gives false.
		if (isTxcDisable != null && isTxcDisable.equalsIgnoreCase("true"))
			return true;
		return false;
	}
	
	public void checkTxcDisable(String vgroup,IConfigCallback userCallback){
		getRuleDynamic(disableTxc, vgroup, userCallback);
	}
	
	public void checkTxcDegradeCount(String vgroup,IConfigCallback userCallback){
		getRuleDynamic(degradeCount , vgroup, userCallback);
	}
	
	public void checkTxcUpgradeCount(String vgroup,IConfigCallback userCallback){
		getRuleDynamic(upgradeCount , vgroup, userCallback);
	}
	
	public void checkTxcClusterSwitchThreshold(String vgroup,IConfigCallback userCallback){
		getRuleDynamic(clusterSwitchThreshold , vgroup, userCallback);
	}

	/**
	 * Returns null when the rule is empty or not an integer, for example "7" gives 7 and "7d"
	 * gives null.
	 */
	public Integer getCleanOldUndoLogDays(String vgroup) {
		String cleanOldUndoLogInterval = null;
			
		cleanOldUndoLogInterval = getRuleValue(vgroup, cleanOldUndoLogDaysKey);
		
		if (StringUtils.isEmpty(cleanOldUndoLogInterval))
			return null;

		Integer result = null;
		try {
			result = Integer.parseInt(cleanOldUndoLogInterval);
		} catch (Exception e) {
		}
		return result;
	}

	public void getLoggerLevelDynamic(IConfigCallback userCallback) {
		getRuleDynamic(loggerLevelKey, group, userCallback);
	}
	
	public void getTableKeywordsDynamic(IConfigCallback userCallback) {
		getRuleDynamic(tableKeywordsKey, group, userCallback);
	}
	
	public void getCheckAuthFlag(IConfigCallback userCallback) {
		getRuleDynamic(checkAuthKey, group, userCallback);
	}
	
	/**
	 * Falls back to 1 when the value is null, signed (such as "-1"), non-digit, empty, or too
	 * large for a long; the last two reach the catch.
	 */
	public long getCheckAuthLevel() {
		try{
			String level = getRuleValue(group, checkAuthLevel);
			if (!StringUtils.isNumeric(level))
				return 1;
			return Long.parseLong(level);
		}catch(Exception e)
		{
			return 1;
		}
	}
	
	public void getWeightDynamic(IConfigCallback userCallback) {
		getRuleDynamic(weightKey, group, userCallback);
	}

	public void getEnableDegrade(IConfigCallback userCallback) {
		getRuleDynamic(enableDegrade, group, userCallback);
	}
	
	public void getEnableClusterSwitch(IConfigCallback userCallback) {
		getRuleDynamic(enableClusterSwitch, group, userCallback);
	}

	/**
	 * Maps an empty or unknown name to INFO; matching is case-insensitive, so "warn" gives WARN.
	 */
	public static Level convertLoggerLevel(String logLevel) {
		if (StringUtils.isEmpty(logLevel))
			return Level.INFO;
		if (logLevel.equalsIgnoreCase("DEBUG"))
			return Level.DEBUG;
		else if (logLevel.equalsIgnoreCase("WARN"))
			return Level.WARN;
		else if (logLevel.equalsIgnoreCase("ERROR"))
			return Level.ERROR;
		else
			return Level.INFO;
	}
	
	/**
	 * An empty rule keeps the previous answer, which starts as true; any non-empty value other
	 * than "true" switches the remembered value to false.
	 */
	public boolean isSupportReGetXid() {
		String reentry = getRuleValue(group,reentry4drds);
		if(StringUtils.isEmpty(reentry))
			return lastReentry4drds;
		if(reentry.equalsIgnoreCase("true"))
		{
			lastReentry4drds = true;
			return true;
		}
		else
		{
			lastReentry4drds  = false;
			return false;
		}
	}
	
	/**
	 * The default is 600000 when the rule is missing, signed or not numeric.
	 */
	public long getTxcTimeOut(String vgroup) {
		try{
			String time = getRuleValue(vgroup, "txc.timeout");
			if (!StringUtils.isNumeric(time))
				return 600000;
			return Long.parseLong(time);
		}catch(Exception e)
		{
			return 600000;
		}
	}
	

	/**
	 * The default is 10 retries when the rule is missing, not numeric or too large.
	 */
	public int getRetryTimesWhenLockConflict(String vgroup) {
		try {
			String times = getRuleValue(vgroup, "txc.retry.times");
			if (!StringUtils.isNumeric(times))
				return 10;
			return Integer.parseInt(times);
		} catch (Exception e) {
			return 10;
		}
	}

	
	/**
	 * Only a case-insensitive "false" turns the default off; anything else, including an empty
	 * rule, gives true.
	 */
	public boolean getDefaultMtStatus(String vgroup) {
		try {
			String status = getRuleValue(vgroup, "txc.mt.default.status");
			if (StringUtils.isEmpty(status))
				return true;
			if (status.equalsIgnoreCase("false"))
				return false;
			else
				return true;
		} catch (Exception e) {
			return true;
		}
	}
	
	public String getHotDataStrategy(String vgroupname) {
		String strategy = getRuleValue(vgroupname, "txc.hot.data.strategy");
		return strategy;
	}
	
	public TxcIsolation getTxcGolbalLockMode(String vgroupname)
	{
		// Used when the rule is empty or not all digits; otherwise the digits are handed to
		// TxcIsolation.valueOf.
		TxcIsolation trxLevel = TxcIsolation.READ_UNCOMMITED;
		String isolation = getRuleValue(vgroupname, "txc.globallock");
		if (StringUtils.isNotEmpty(isolation) && StringUtils.isNumeric(isolation))
		{
			trxLevel = TxcIsolation.valueOf(Integer.parseInt(isolation));
		}
		return trxLevel;
	}
	
	/**
	 * Cache keyed by the raw rule string, so a changed rule value compiles a new list while old
	 * entries stay in the map.
	 */
	private static ConcurrentHashMap<String, List<Pattern>> patternsMap = new ConcurrentHashMap<String, List<Pattern>>(); 
	public List<Pattern> getTablePatterns(String vgroupname) {
		String value = getRuleValue(vgroupname, "txc.table.patterns");
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		List<Pattern> patternList = patternsMap.get(value);
		if(patternList == null){
			patternList = new ArrayList<Pattern>();
			// Patterns are separated by semicolons, for example "order_\d+;user" compiles into two
			// patterns.
			String[] patternStrs = value.split(";");
			for(String patternStr: patternStrs){
				patternList.add(Pattern.compile(patternStr));
			}
			// Two threads can both compile the same value; the first list stored is kept, but each
			// caller returns the list it built.
			patternsMap.putIfAbsent(value, patternList);
		}
		return patternList;
	}
	
	


	/**
	 * txc.vip.skip takes precedence over txc.skip.vip; a set value that is not "true", such as
	 * "yes", yields false rather than defaultValue.
	 */
	public static boolean getSkipVip(boolean defaultValue) {
		String value = System.getProperty(vipSkipKey);
		if (StringUtils.isEmpty(value)) {
			value = System.getProperty(skipVipKey);
			if (StringUtils.isEmpty(value)) {
				return defaultValue;
			}
		}
		boolean ret = defaultValue;
		try {
			ret = Boolean.parseBoolean(value);
		} catch (Exception ignore) {
			logger.warn("illegal value for [" + vipSkipKey + "/" + skipVipKey + "]: " + value);
		}
		return ret;
	}
	
	/**
	 * analyze表结构
	 * @return
	 */
	public boolean isAnalyzeEnabled() {
		try {
			String value = getRuleValue(group, enableAnalyze );
			// Only a case-insensitive "true" enables analyze; null or anything else gives false.
			if (!"true".equalsIgnoreCase(value)) {
				return false;
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 清除analyze表的最后几天数据
	 * @return
	 */
	public int getAnalyzeClean() {
		try {
			String value = getRuleValue(group, analyzeClean);
			if (StringUtils.isEmpty(value))
				return 7;
			// The default is 7 when the rule is empty or not an integer.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 7;
		}
	}
	
	
	/**
	 * backlog 配置，默认 0
	 * @return
	 */
	public int getBacklog() {
		try {
			String v = getRuleValue(group, backlogKey);
			if (StringUtils.isEmpty(v))
				return 0;
			// The default is 0 when the rule is empty or not an integer.
			return Integer.parseInt(v);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Accepts only 1000000 to 500000000 inclusive; for example "500000" or "600000000" gives the
	 * default 200000000, as does a value too large for an int.
	 */
	public long getTidInterval()
	{
		try {
			String v = getRuleValue(group, tidInterval);
			if (StringUtils.isEmpty(v))
				return 200000000;
			
			long vl = Integer.parseInt(v);
			if (vl <= 999999 || vl >=500000001)
				return 200000000;
			
			return vl;
		} catch (Exception e) {
			return 200000000;
		}		
	}
	
	/**
	 * undolog limition for warn
	 * @return
	 */
	private int getRecordLimitWarn0() {
		try {
			String v = getRuleValue(group, recordLimitWarnKey);
			if (StringUtils.isEmpty(v))
				return 10000;
			int l = Integer.parseInt(v);
			if (l < 100) {
				if (l != 0) {
					return 0;
				}
			}
			return l;
		} catch (Exception e) {
			return 10000;
		}
	}
	
	/**
	 * undolog limition for error
	 * @return
	 */
	private int getRecordLimitError0() {
		try {
			String v = getRuleValue(group, recordLimitErrorKey);
			if (StringUtils.isEmpty(v))
				return 50000;
			int l = Integer.parseInt(v);
			if (l < 100) {
				if (l != 0) {
					return 0;
				}
			}
			return l;
		} catch (Exception e) {
			return 50000;
		}
	}
	
	
	/**
	 * 
	 * Set undolog in hex or not, default false
	 * @return 
	 */
	public boolean isHexUndoLog() {
		try {
			String v = getRuleValue(group, hexUndoLogKey);
			if (StringUtils.isEmpty(v))
				return false;
			// "1" or any case of "true" enables hex undo logs.
			if (v.equals("1") || Boolean.valueOf(v))
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/*******************  报警相关  *************************/
	
	/* 发送报警（延迟） */

	private long sendAlertLastTime = 0;
    private static int sendAlertMaxInterval = 10 * 60 * 1000; // 10分钟1次
    /**
     * Formatted with the group, for example "g1" gives "com.taobao.txc.alert.g1".
     */
    public final static String ALERT_DIAMOND_KEY = "com.taobao.txc.alert.%s";
    /**
     * The length is checked before appending, so the buffer can end up somewhat over 1024
     * characters; later messages are still counted but not added.
     */
    private final static int ALARM_MAX_LEN = 1024;

    /**
     * A single worker runs the publishes one after another, off the caller's thread.
     */
    private ExecutorService sendAlertExecutor = Executors.newSingleThreadExecutor();
    private ReentrantLock sendAlertLock = new ReentrantLock();
	private AtomicInteger sendAlertCount = new AtomicInteger(0);  // 触发报警数
	private AtomicInteger sendAlertTotalScore = new AtomicInteger(0);      //积分
	private StringBuffer alarmMessage= new StringBuffer();

	
	/**
	 * For example, two critical alerts (10 + 10) reach SEND_ALARM_MIN_SCORE of 20, while ten minor
	 * alerts are needed for the same score.
	 */
	public static final int CRITICAL_ALARM_SCORE = 10;    //发送告警信息
    public static final int MINOR_ALARM_SCORE = 2;		  //发送告警信息
    public static final int WARNING_SCORE = 1;	
    private final static int SEND_ALARM_MIN_SCORE = 20;

    /**
     * Every call adds to the count and the score and, while there is room, appends a timestamped
     * line; a send happens only when more than ten minutes have passed since the last send and the
     * accumulated score is at least 20.
     */
    public void sendAlertWithDelay(String group, final String content,  int severityScore, final HttpSecurity httpSecurity) {
	
    	if(group == null)
    		return;
    	try
    	{
        	sendAlertCount.incrementAndGet();
        	sendAlertTotalScore.addAndGet(severityScore);
    		if(alarmMessage.length() < ALARM_MAX_LEN)
    		{
    			
    			alarmMessage.append('\n').append(Calendar.getInstance().getTime()).append('\t').append(content);
    		}
    		
    		long currTime = System.currentTimeMillis(); 
    		
    		// Cheap test without the lock first, then the same test repeated under the lock, so
    		// only one thread sends and resets the batch.
    		if(currTime - sendAlertLastTime > sendAlertMaxInterval && sendAlertTotalScore.get() >= SEND_ALARM_MIN_SCORE )
            {
    			try{
                    sendAlertLock.lock();
                    
                    if(currTime - sendAlertLastTime > sendAlertMaxInterval && sendAlertTotalScore.get() >= SEND_ALARM_MIN_SCORE)
                    {
                    	// The timestamp is set before submitting, so concurrent callers see the
                    	// new window even if the publish later fails.
                    	sendAlertLastTime = currTime;
                    	
                        final String dataId = String.format(ALERT_DIAMOND_KEY, group);
                        // The content starts with "Alarm times:" and the count, followed by the
                        // collected lines.
                        final String finalContent = "Alarm times:"+sendAlertCount.intValue() + alarmMessage.toString();
                        //init data
                        alarmMessage.setLength(0);
                        sendAlertCount.set(0);
                        sendAlertTotalScore.set(0);
                        sendAlertExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
    	                        try{
    	                        	// Publishes through putSingle, so the alert follows the same
    	                        	// backend routing under group "TXC_GROUP"; any failure is
    	                        	// swallowed.
    	                        	if(httpSecurity==null)
    	                        		TxcConfigHolder.getInstance().putSingle(dataId, "TXC_GROUP", finalContent) ;
    	                        	else
    	                        		TxcConfigHolder.getInstance().putSingle(dataId, "TXC_GROUP", finalContent,httpSecurity);
    	                        }catch (Throwable e){
    	                            // ignore
    	                        }
                            }
                        });
                    }
    			}finally
    			{	
    				sendAlertLock.unlock();
    			}
            }
    	}
    	catch(Exception e){}
		
    }
			
		
	/**
	 *获取服务端规则
	 */
	private DefaultTxcConfigUtil serverDiamondConfig = null;
	/**
	 * On the non-console path this must run before server rules are read; until then the reader is
	 * null, the lookup throws, and the default is returned.
	 */
	public void enableServerRule(String prefix)
	{
		serverDiamondConfig = new DefaultTxcConfigUtil(prefix);
		ConsoleConfig.enableServerRule(prefix);
	}
	
	private int getServerIntRuleValue(String vgroupname, String key, int def)
	{
		try {
			String str;
			if(isConsoleConfig) {
				str = ConsoleConfig.getInstance().getServerRuleValue(vgroupname, key);
			} else {
				str = serverDiamondConfig.getValue(vgroupname, key);
			}
			// Non-digit, signed or null values return def.
			if (!StringUtils.isNumeric(str))
				return def;
			return Integer.parseInt(str);
		} catch (Exception e) {
			return def;
		}
		
	}
	
	public int getServerLimitationTimes(String vgroupname)
	{
		return getServerIntRuleValue(vgroupname,serverlimitTimesKey, 0);
	}
			
	
	
	/*************  服務端  ***********************************************************/
	
	private volatile Map<String, String> ripToVipMap = new ConcurrentHashMap<String, String>();
	private volatile Map<String, String> vipToRipMap = new ConcurrentHashMap<String, String>();
	
	private boolean vipCanBeSkipped = true;
	
	public boolean isVipCanBeSkipped() {
		return vipCanBeSkipped;
	}

	public void setVipCanBeSkipped(boolean vipCanBeSkipped) {
		this.vipCanBeSkipped = vipCanBeSkipped;
	}

	public String lookupVIP(String rip) {
		return ripToVipMap.get(rip);
	}
	
	public String lookupRIP(String vip) {
		return vipToRipMap.get(vip);
	}

	/**
	 * A null VIP removes the server's entry and its reverse entry; otherwise both directions are
	 * written, overwriting any earlier mapping for the same keys.
	 */
	public void updateVIPMapping(String serverAddress, String vipAddress) {
		if (vipAddress == null) {
			String oldVIP = ripToVipMap.remove(serverAddress);
			if(oldVIP != null) {
				vipToRipMap.remove(oldVIP);
			}
			logger.info("no vip for " + serverAddress + ": " + oldVIP);
		} else {
			ripToVipMap.put(serverAddress, vipAddress);
			vipToRipMap.put(vipAddress, serverAddress);
			logger.info(String.format("add new vip server mapping:%s ==> %s", serverAddress, vipAddress));
		}
	}
	
	
	/**
	 * The first call runs before setGroup, so it reads the rule with a null group; then it polls
	 * every 300000 ms without end.
	 */
	public static void main(String args[]) {
		boolean reentry = TxcConfigHolder.getInstance().isSupportReGetXid();
		System.out.println(reentry);
		TxcConfigHolder.setGroup("sample_group");
		while(true) {
			reentry = TxcConfigHolder.getInstance().isSupportReGetXid();
			System.out.println("" + System.currentTimeMillis() + ":" + reentry);
			try {
				Thread.sleep(300000);
			} catch (InterruptedException e) {
			}
		}
	}
	
}
