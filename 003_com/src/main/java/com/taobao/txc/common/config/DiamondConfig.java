/*
 * Routes configuration reads, writes and subscriptions either to ConsoleConfig or to
 * AbstractDiamond and RuleConfig, choosing by the static consoleConfigEnabled flag on every call.
 * The static initializer may set that flag from the txc.force.console system property, and
 * setConsoleConfigEnabled can change it later. The typed getters read one rule value through
 * getLocalConfig and fall back to a fixed default when the value is missing or unparsable. Several
 * of them use the static appName as the dataId, so setAppName must run before them. recordAlarm
 * collects alarm messages and weights, and publishes a combined report through containsConfig on a
 * single background thread once enough weight has built up and the interval has passed.
 */
package com.taobao.txc.common.config;

import com.taobao.middleware.logger.Level;
import com.taobao.txc.common.TxcIsolation;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.util.http.HttpSecurity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DiamondConfig {

    /**
     * Created eagerly at class load; callers reach it only through getInstance.
     */
    private static final DiamondConfig instance = new DiamondConfig();
    /**
     * Read on every routing call, so changing it moves later calls to the other backend, while
     * listeners already registered stay with the backend that took them.
     */
    public static boolean consoleConfigEnabled = false;
    private boolean enabled = true;
    private static String appName = null;
    static {
        try {
            String key = "txc.force.console";
            String value = System.getProperty(key);
            if (!StringUtils.isEmpty(value)) {
                // Only "1" or "true" in any letter case turns the console backend on; any other
                // value leaves the flag false.
                if (value.equals("1") || Boolean.valueOf(value)) {
                    consoleConfigEnabled = true;
                    System.out.println("txc force console config is true");
                }
            }
        } catch (Exception e) {

        }
    }

    // 日志报警部分
    private long lastAlarmTime = 0;
    /**
     * 600000 ms is ten minutes, the minimum gap between two published alarm reports.
     */
    private static int alarmInterval = 600000;
    /**
     * A single thread sends reports one at a time and off the caller's thread.
     */
    private ExecutorService alarmExecutor = Executors.newSingleThreadExecutor();
    private ReentrantLock alarmLock = new ReentrantLock();
    private AtomicInteger alarmCount = new AtomicInteger(0);
    private AtomicInteger alarmWeight = new AtomicInteger(0);
    /**
     * StringBuffer, because recordAlarm may append from several threads at once.
     */
    private StringBuffer alarmLog = new StringBuffer();
    /**
     * 规则配置
     */
    private RuleConfig rulesConfig = new RuleConfig("com.taobao.txc.rules.");

    public static void setAppName(String name) {

        // Stored statically and used as the dataId by the log-level, table-keyword, weight,
        // degrade, auth-level and analyze accessors.
        appName = name;
        LoggerInit.logger.getDynamicLogLevel();
        return;

    }

    public static void setConsoleConfigEnabled(boolean consoleConfigEnabled) {

        String configName = "txc.console.config";
        String configValue = System.getProperty(configName);
        try {
            // When txc.console.config is absent or "true", the argument decides. Any other value,
            // such as "false", keeps the current flag and only prints a message.
            if (StringUtils.isEmpty(configValue) || Boolean.parseBoolean(configValue)) { //没设置或者设置的为true 按照参数来
                DiamondConfig.consoleConfigEnabled = consoleConfigEnabled;
            } else {
                System.out.println("Manually turn off console config");
            }
        }catch (Exception e) {
            DiamondConfig.consoleConfigEnabled = consoleConfigEnabled;
        }

    }

    public static DiamondConfig getInstance() {
        return instance;
    }

    /**
     * The timeout reaches only the Diamond backend; the console path ignores it.
     */
    public String getConfigWithTimeout(String dataId, String group, long timeout) throws IOException {
        if(consoleConfigEnabled){
            return ConsoleConfig.getInstance().getConfig(dataId, group);
        }else {
            return AbstractDiamond.getInstance().getConfigTimeout(dataId, group, timeout);
        }
    }

    public String getConfig(String dataId, String group) {
        if(consoleConfigEnabled){
            return ConsoleConfig.getInstance().getConfig(dataId, group);
        }else {
            return AbstractDiamond.getInstance().getConfig(dataId, group);
        }
    }

    public void addConfigListener(String dataId, String group, RuleConsumer listener) {
        if(consoleConfigEnabled){
            // The console backend takes the listener through its onRulesChanged method reference,
            // while the Diamond path subscribes it through RuleConfig.
            ConsoleConfig.getInstance().addRuleDynamic(dataId, group, listener::onRulesChanged);
        }else {
            this.rulesConfig.subscribe(dataId, group, listener);
        }
    }

    /**
     * Writes content under dataId and group and returns the backend's result; only the console
     * backend receives the reporter.
     */
    public boolean containsConfig(String dataId, String group, String content, HttpSecurity reporter) {
        if(consoleConfigEnabled){
            return ConsoleConfig.getInstance().putSingle(dataId, group, content, reporter);
        }else {
            return AbstractDiamond.getInstance().putConfig(dataId, group, content);
        }
    }

    public void addConfigWatcher(String dataId, String group, ConfigListener listener) {
        if(consoleConfigEnabled){
            ConsoleConfig.getInstance().addListener(dataId, group, new AddListenerAdapter(null, listener));
        }else {
            AbstractDiamond.getInstance().addListener(dataId, group, listener);
        }
    }

    /**
     * Every typed getter below reads through here, so they all follow the active backend.
     */
    public String getLocalConfig(String dataId, String key) {
        if(consoleConfigEnabled){
            return ConsoleConfig.getInstance().getRuleValue(dataId, key);
        }else {
            return rulesConfig.resolve(dataId, key);
        }
    }

    public boolean isDisabled(String dataId) {
        String disable = getLocalConfig(dataId, "txc.disable");
        // Only "true" in any letter case disables; null or any other text returns false.
        if (disable != null && disable.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return true;
        } else {
            return false;
        }
    }

    public Integer getCleanDays(String dataId) {
        Integer cleanDays = null;
        String days = getLocalConfig(dataId, "txc.clean.days");
        // Returns null when the value is missing or empty. Text that is not an integer, such as
        // "7d", also gives null because the parse fails.
        if (StringUtils.isEmpty(days)) {
            return cleanDays;
        }

        try {
            cleanDays = Integer.parseInt(days);
        } catch (Exception e) {
            return cleanDays;
        }
        return cleanDays;
    }

    /**
     * 添加日志级别变更监听器
     *
     */
    public void addLogLevelListener(RuleConsumer listener) {
        addConfigListener("txc.log.level", appName, listener);
    }

    /**
     * 添加表关键字变更监听器
     *
     */
    public void addTableKeywordsListener(RuleConsumer listener) {
        addConfigListener("txc.table.keywords", appName, listener);
    }

    /**
     * 获取择机授权的级别
     */
    public long getAuthLevel() {

        try {
            String str = getLocalConfig(appName, "txc.check.authlevel");
            // "3" gives 3, while null or "-1" gives 1. Digits beyond the long range make parseLong
            // throw and also fall back to 1.
            if (!StringUtils.isNumeric(str)) {
                return 1;
            }
            return Long.parseLong(str);
        } catch (Exception e) {
            return 1l;
        }
    }
    
    public void addWeightListener(RuleConsumer listener){
        this.addConfigListener("txc.weight", appName, listener);
    }
    
    
    public void addDegradeListener(RuleConsumer listener){
        this.addConfigListener("txc.degrade.enable", appName, listener);
    }

    public static Level parseLogLevel(String logLevel) {
        if (StringUtils.isEmpty(logLevel)) {
            return Level.INFO;
        } else if (logLevel.equalsIgnoreCase("DEBUG")) {
            return Level.DEBUG;
        } else if (logLevel.equalsIgnoreCase("WARN")) {
            return Level.WARN;
        } else if (logLevel.equalsIgnoreCase("ERROR")) {
            return Level.ERROR;
        }
        return Level.INFO;
    }

    // 默认重试10次
    public int getRetryTimes(String dataId) {
        try {
            String str = getLocalConfig(dataId, "txc.retry.times");
            // "5" gives 5 and null gives 10; a digit string beyond the int range throws and falls
            // back to 10.
            if (!StringUtils.isNumeric(str)) {
                return 10;
            }
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 10;
        }
    }

    /**
     * 获取默认设置，调用本地匹配规则是否启用MT 默认值为true
     */
    public boolean isMtDefaultEnabled(String dataId) {
        try {
            String str = getLocalConfig(dataId, "txc.mt.default.status");
            // Only "false" in any letter case turns MT off; anything else, including unreadable
            // text, keeps it on.
            if (StringUtils.isEmpty(str)) {
                return true;
            }
            if (str.equalsIgnoreCase("false")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public TxcIsolation getGlobalLock(String dataId) {
        TxcIsolation globalLockMode = TxcIsolation.READ_UNCOMMITED;
        String globalLock = getLocalConfig(dataId, "txc.globallock");
        // A digit string goes to TxcIsolation.valueOf(int). Nothing here catches the exception if
        // the digits overflow an int.
        if (StringUtils.isNotEmpty(globalLock) && StringUtils.isNumeric(globalLock)) {
            globalLockMode = TxcIsolation.valueOf(Integer.parseInt(globalLock));
        }
        return globalLockMode;
    }

    /**
     * Keyed by the raw config text, so a changed value compiles and caches a new list while older
     * entries remain.
     */
    private static ConcurrentHashMap<String, List<Pattern>> patternCache = new ConcurrentHashMap<String, List<Pattern>>();
    private static String cachedValue = null;

    public List<Pattern> getTablePatterns(String dataId) {
        String patternValue = getLocalConfig(dataId, "txc.table.patterns");
        if (StringUtils.isEmpty(patternValue)) {
            return null;
        }
        List<Pattern> list = patternCache.get(patternValue);
        if (list == null) {
            list = new ArrayList<Pattern>();
            // For example, "order_.*;user_\\d+" yields two patterns. An invalid regex throws
            // PatternSyntaxException to the caller.
            String[] array = patternValue.split(";");
            for (String str : array) {
                list.add(Pattern.compile(str));
            }
            // Two threads may compile the same text at once; putIfAbsent keeps the first list, but
            // each caller returns the list it built, with the same content.
            patternCache.putIfAbsent(patternValue, list);
        }
        return list;
    }

    /**
     * A non-empty txc.vip.skip property overrides the argument: "true" gives true and any other
     * text gives false. When the property is absent, b is returned.
     */
    public static boolean resolveVipSkip(boolean b) {
        String vipSkipValue = System.getProperty("txc.vip.skip");
        if (StringUtils.isEmpty(vipSkipValue)) {
            return b;
        }

        boolean result = b;
        try {
            result = Boolean.parseBoolean(vipSkipValue);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isAnalyzeEnabled() {
        try {
            String value = getLocalConfig(appName, "txc.analyze.enable");
            // Only "true" in any letter case enables analysis; null gives false.
            if ("true".equalsIgnoreCase(value)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int getAnalyzeCleanDays() {
        try {
            // Defaults to 7 days when the value is missing or not an integer.
            String str = getLocalConfig(appName, "txc.analyze.clean");
            if (StringUtils.isEmpty(str)) {
                return 7;
            }
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 7;
        }
    }


    public void recordAlarm(String key, String message, int weight, HttpSecurity reporter) {
        // A null key is ignored completely, and nothing is counted.
        if (key == null) {
            return;
        }
        try {
            alarmCount.incrementAndGet();
            alarmWeight.addAndGet(weight);
            // An entry is appended only while the log is under 1024 chars, so the last entry can
            // push it past that size.
            if (alarmLog.length() < 1024) {
                alarmLog.append('\n').append(Calendar.getInstance().getTime()).append('\t').append(message);
            }
            long now = System.currentTimeMillis();
            // The cheap unlocked check is repeated under the lock so that only one thread per
            // window resets the counters and submits. With weight 5 per call, the fourth call
            // reaches 20. Because lastAlarmTime starts at 0, the first qualifying call reports at
            // once.
            if (now - lastAlarmTime > alarmInterval && alarmWeight.get() >= 20) {
                try {
                    alarmLock.lock();
                    if (now - lastAlarmTime > alarmInterval && alarmWeight.get() >= 20) {
                        lastAlarmTime = now;
                        // Key "db", for example, gives dataId com.taobao.txc.alert.db.
                        String alarmKey = String.format("com.taobao.txc.alert.%s", key);
                        String alarmMessage = "Alarm times:" + alarmCount.intValue() + alarmLog.toString();
                        // The counters reset before submission, so alarms arriving during the send
                        // start a new batch.
                        alarmLog.setLength(0);
                        alarmCount.set(0);
                        alarmWeight.set(0);
                        // The lambda captures this batch's snapshot. containsConfig picks the
                        // backend when the task runs, not when it is queued.
                        alarmExecutor.submit(() -> containsConfig(alarmKey, "TXC_GROUP", alarmMessage, reporter));
                    }
                } catch (Exception e) {
                } finally {
                    alarmLock.unlock();
                }
            }
        } catch (Exception e) {
        }
    }
}
