/*
 * Turns named rules of one application into typed settings: most accessors read a rule string,
 * parse it and fall back to a fixed default when it is empty or malformed. init must run first,
 * because it stores the application name that accessors and watch methods without an appName
 * argument use, and it loads the record warn and error limits once into static fields. Watch
 * methods register callbacks on the same rule keys through addRuleListener. recordAlarm batches
 * alarm weight, count and text, and hands each batch to one background thread at most once per
 * interval.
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

/**
 * Process-wide singleton. Reads, writes, watches and rules go through TxcConfigHolder, which sends
 * them to ConsoleConfig in console mode and to the Diamond store otherwise; forceConsole mirrors
 * TxcConfigHolder's console flag.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    /**
     * Public and mutable; set at class load from the txc.force.console property and afterwards by
     * setForceConsole.
     */
    public static boolean forceConsole = false;

    private boolean enabled = true;

    /**
     * Null until init runs; accessors and watch methods without an appName parameter read rules
     * for this name.
     */
    private static String appName = null;
    /**
     * Both limits are filled once by init, so rule changes made after that are not seen here until
     * init runs again.
     */
    private static int warnLimit = 0;
    private static int errorLimit = 0;

    // 避免刷屏 对alarm做控制，最小间隔 600秒
    private long lastAlarmTime = 0;
    private static int alarmIntervalMs = 600 * 1000;
    /**
     * One worker thread, so queued AlarmTasks publish one at a time in submission order.
     */
    private ExecutorService alarmExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards the second interval check and the batch reset in recordAlarm so that only one caller
     * sends a given batch.
     */
    private ReentrantLock alarmLock = new ReentrantLock();
    /**
     * Updated without the lock on every recordAlarm call and reset to zero when a batch is sent.
     */
    private AtomicInteger alarmCount = new AtomicInteger(0);
    private AtomicInteger alarmWeight = new AtomicInteger(0);
    /**
     * Synchronised buffer of timestamped alarm lines, capped near 1024 characters and emptied with
     * each sent batch.
     */
    private StringBuffer alarmMessages = new StringBuffer();

    private TxcConfigHolder ruleSource = TxcConfigHolder.getInstance();

    private static String lastKey = null;
    /**
     * Compiled table patterns keyed by the raw rule string, so a changed rule compiles a fresh
     * list; entries are not removed here.
     */
    private static ConcurrentHashMap<String, List<Pattern>> patternCache = new ConcurrentHashMap<String, List<Pattern>>();

    static {
        // Exactly "1", or "true" in any case, turns console mode on; an exception while reading
        // the property leaves the flag false.
        try {
            String forceConsoleStr = System.getProperty("txc.force.console");
            if (!StringUtils.isEmpty(forceConsoleStr) && (forceConsoleStr.equals("1") || Boolean.valueOf
                    (forceConsoleStr))) {
                forceConsole = true;
                System.out.println("txc force console config is true");
            }
        } catch (Exception e) {

        }
    }


    public static void init(String app) {
        // appName is stored before the limits load because both loaders read their rules for it.
        appName = app;
        TxcConfigHolder.setGroup(app);
        warnLimit = INSTANCE.loadWarnLimit();
        errorLimit = INSTANCE.loadErrorLimit();
    }

    public int getWarnLimit() {
        return warnLimit;
    }

    public int getErrorLimit() {
        return errorLimit;
    }

    public static void setForceConsole(boolean b) {
        TxcConfigHolder.setConsoleConfig(b);
        // Reads the flag back from the holder instead of copying b, so both stay in step with
        // whatever the holder accepted.
        ConfigManager.forceConsole = TxcConfigHolder.isConsoleConfig();
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getStringTimed(String appName, String s, long time) throws IOException {
        return TxcConfigHolder.getInstance().getConfig(appName, s, time);
    }

    public String getString(String appName, String s) {
        return TxcConfigHolder.getInstance().getConfig(appName, s);
    }

    public String getConfig(String dataId, String group) {
        return getString(dataId, group);
    }

    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return getStringTimed(dataId, group, timeoutMs);
    }

    /**
     * Passes the rule name as key and the application as dataId; every watch method below follows
     * that order.
     */
    public void addRuleListener(String key, String dataId, IConfigCallback listener) {
        ruleSource.getRuleDynamic(key, dataId, listener);
    }

    /**
     * Publishes value under appName and group through putSingle and returns its success flag;
     * AlarmTask uses this for alerts without a credential.
     */
    public boolean matchesValue(String appName, String group, String value) {
        return TxcConfigHolder.getInstance().putSingle(appName, group, value);
    }

    /**
     * The credential is used only on the console path; the Diamond path publishes
     * without it.
     */
    public boolean matchesWithSink(String appName, String group, String value, HttpSecurity callback) {
        return TxcConfigHolder.getInstance().putSingle(appName, group, value, callback);
    }


    public void addListener(String appName, String group, ITxcManagerListener configListener2) {
        TxcConfigHolder.getInstance().addListener(appName, group, configListener2);
    }

    public void removeListener(String appName, String group, ITxcManagerListener configListener2) {
        TxcConfigHolder.getInstance().removeListener(appName, group, configListener2);
    }

    public String getRuleString(String appName, String ruleName) {
        return ruleSource.getRuleValue(appName, ruleName);
    }

    public boolean isDisabled(String appName) {
        //配置为true的时候disable
        String s = getRuleString(appName, "txc.disable");
        // Only "true" in any case disables; null, empty or any other text leaves the application
        // enabled.
        if (s != null && s.equalsIgnoreCase("true")) {
            return true;
        }

        return false;
    }

    public void watchDisable(final String appName, IConfigCallback listener) {
        addRuleListener("txc.disable", appName, listener);
    }

    public void watchDegradeCount(final String appName, IConfigCallback listener) {
        addRuleListener("txc.degrade.count", appName, listener);
    }

    /**
     * Null when the rule is empty or not an integer, e.g. "7" gives 7 and "7d" gives null.
     */
    public Integer getCleanDays(String appName) {
        Integer result = null;
        String s = getRuleString(appName, "txc.clean.days");
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the static appName, so a call before init registers for a null application.
     */
    public void watchLogLevel(IConfigCallback listener) {
        addRuleListener("txc.log.level", appName, listener);
    }

    public void watchTableKeywords(IConfigCallback listener) {
        addRuleListener("txc.table.keywords", appName, listener);
    }

    public long getAuthLevel() {
        try {
            String s = getRuleString(appName, "txc.check.authlevel");
            // isNumeric rejects null and signs but accepts an empty string; that empty string then
            // fails Long.parseLong and the catch returns 1, and "-2" likewise gives 1.
            if (!StringUtils.isNumeric(s)) return 1;
            return Long.parseLong(s);
        } catch (Exception e) {
            return 1;
        }
    }

    public void watchWeight(IConfigCallback listener) {
        addRuleListener("txc.weight", appName, listener);
    }

    public void watchDegradeEnable(IConfigCallback listener) {
        addRuleListener("txc.degrade.enable", appName, listener);
    }

    /**
     * Case-insensitive match of DEBUG, WARN or ERROR; null, empty or any other name, such as
     * "TRACE", gives INFO.
     */
    public static Level parseLevel(String levelStr) {
        if (StringUtils.isEmpty(levelStr)) return Level.INFO;
        if (levelStr.equalsIgnoreCase("DEBUG")) return Level.DEBUG;
        if (levelStr.equalsIgnoreCase("WARN")) return Level.WARN;
        if (levelStr.equalsIgnoreCase("ERROR")) return Level.ERROR;
        return Level.INFO;
    }

    public int getRetryTimes(final String appName) {
        try {
            String s = getRuleString(appName, "txc.retry.times");
            // Same parsing as getAuthLevel with a default of 10; digits beyond int range throw in
            // parseInt and also give 10.
            if (!StringUtils.isNumeric(s)) return 10;
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 10;
        }
    }

    public boolean isMtDefaultEnabled(final String appName) {
        try {
            String value = getRuleString(appName, "txc.mt.default.status");
            // Only "false" in any case disables; a missing value or any other text keeps the
            // default of enabled.
            if (StringUtils.isEmpty(value)) return true;
            if (value.equalsIgnoreCase("false")) return false;

        } catch (Exception e) {
        }
        return true;
    }


    public String getHotDataStrategy(String appName) {
        String value = getRuleString(appName, "txc.hot.data.strategy");
        // Returned raw with no default, so it may be null.
        return value;
    }

    public TxcIsolation getIsolationLevel(String appName) {
        return getGlobalLock(appName);
    }

    public TxcIsolation getGlobalLock(String appName) {
        TxcIsolation result = TxcIsolation.READ_UNCOMMITED;
        String value = getRuleString(appName, "txc.globallock");
        // Only an all-digit value is converted, e.g. "1" goes to TxcIsolation.valueOf(1); parseInt
        // is outside any catch here, so digits beyond int range throw to the caller.
        if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
            result = TxcIsolation.valueOf(Integer.parseInt(value));
        }
        return result;
    }

    public List<Pattern> getTablePatterns(String appName) {
        String value = getRuleString(appName, "txc.table.patterns");
        // Null means no table patterns are configured.
        if (StringUtils.isEmpty(value)) return null;
        List<Pattern> list = patternCache.get(value);
        if (list == null) {
            // 慎用正则
            list = new ArrayList<Pattern>();
            // Semicolon-separated regexes, e.g. "order_.*;user_.*" yields two patterns; an invalid
            // regex throws PatternSyntaxException and nothing is cached.
            String[] strings = value.split(";");
            for (String s : strings) {
                list.add(Pattern.compile(s));
            }
            // If another thread cached the same string first, this call still returns its own
            // equal list and the cached one stays.
            patternCache.putIfAbsent(value, list);
        }
        return list;
    }

    public static boolean resolveVipSkip(boolean b) {
        String value = System.getProperty("txc.vip.skip");
        // The txc.vip.skip property overrides b when set; parseBoolean gives true only for "true"
        // in any case, so "yes" gives false.
        if (StringUtils.isEmpty(value)) return b;
        boolean result = b;
        try {
            result = Boolean.parseBoolean(value);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isAnalyzeEnabled() {
        try {
            String value = getRuleString(appName, "txc.analyze.enable");
            // Off unless the rule is "true" in any case.
            if (!"true".equalsIgnoreCase(value)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public int getAnalyzeCleanDays() {
        try {
            String value = getRuleString(appName, "txc.analyze.clean");
            if (StringUtils.isEmpty(value)) return 7;
            // Default of 7 days when empty; a non-integer throws, lands in the catch and also
            // gives 7.
            return Integer.parseInt(value);
        } catch (Exception e) {

        }
        return 7;
    }

    // 默认10000
    private int loadWarnLimit() {
        try {
            String value = getRuleString(appName, "txc.recordlimit.warn");
            if (StringUtils.isEmpty(value)) return 10000;
            int result = Integer.parseInt(value);
            // Limits below 100 other than 0 become 0, e.g. 50 or -5 give 0 while 150 stays 150;
            // unparsable text falls back to 10000.
            if (result < 100 && result != 0) result = 0;
            return result;
        } catch (Exception e) {
        }
        return 10000;
    }

    private int loadErrorLimit() {
        try {
            String value = getRuleString(appName, "txc.recordlimit.error");
            if (StringUtils.isEmpty(value)) return 50000;
            int result = Integer.parseInt(value);
            // Same clamping as loadWarnLimit, with 50000 as the fallback.
            if (result < 100 && result != 0) result = 0;
            return result;
        } catch (Exception e) {
        }
        return 50000;
    }

    public void recordAlarm(String appName, String message, int weight, HttpSecurity callback) {
        // A null appName drops the alarm before anything is counted.
        if (appName == null) return;
        try {

            alarmCount.incrementAndGet();
            alarmWeight.addAndGet(weight);
            // Lines are appended only while the buffer is under 1024 characters, so one long line
            // can pass the cap and later lines are dropped until the next send.
            if (alarmMessages.length() < 1024) {
                alarmMessages.append('\n').append(Calendar.getInstance().getTime()).append('\t').append(message);
            }
            final long current = System.currentTimeMillis();
            // 错误次数够多
            if (current - lastAlarmTime > alarmIntervalMs && alarmWeight.get() >= 20) {
                try {
                    alarmLock.lock();
                    if (current - lastAlarmTime > alarmIntervalMs && alarmWeight.get() >= 20) {

                        // Stamped before the task is built so the next interval starts now even if
                        // submit fails.
                        lastAlarmTime = current;

                        // 记录提醒
                        final String alertKey = String.format("com.taobao.txc.alert.%s", appName);
                        // The message is "Alarm times:" plus the count, then one
                        // "\n<date>\t<message>" line per kept alarm.
                        final String alertMessage = "Alarm times:" + alarmCount.intValue() + alarmMessages
                                .toString();
                        // Counters and text are cleared so the next batch starts empty.
                        alarmMessages.setLength(0);
                        alarmCount.set(0);
                        alarmWeight.set(0);
                        // The credential of the call that crossed the threshold is used for the
                        // whole batch.
                        alarmExecutor.submit(new AlarmTask(this, callback, alertKey, alertMessage));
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
