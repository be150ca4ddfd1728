/*
 * Routes configuration reads, writes, listener registration and dynamic rule subscriptions to one
 * of two backends, ConsoleConfig or the Diamond side (DiamondUtil and DefaultTxcConfigUtil),
 * chosen by the static isConsoleConfig flag. Every routing method checks that flag on each call,
 * so changing it redirects later calls. Typed accessors read rule keys through getRuleValue and
 * fall back to fixed defaults when a value is missing or unparseable. Several accessors use the
 * static group, so setGroup should run before them or they pass a null group. Alerts are batched
 * here and published asynchronously through putSingle.
 */
package com.taobao.txc.common.config;

import com.taobao.middleware.logger.Level;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.TxcIsolation;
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

public class TxcConfigHolder {
    /**
     * Created eagerly when the class loads, and shared by every caller of getInstance.
     */
    private static final TxcConfigHolder instance = new TxcConfigHolder();
    /**
     * Static and shared by all routing methods; the static initializer may switch it on from the
     * txc.force.console system property.
     */
    public static boolean isConsoleConfig = false;
    private boolean lastReentry4drds = true;

    /**
     * Used as the group by the accessors that take no group argument, such as getCheckAuthLevel
     * and getLoggerLevelDynamic.
     */
    private static String group = null;

    public static void setGroup(String group) {
        TxcConfigHolder.group = group;
        LoggerInit.logger.getDynamicLogLevel();
    }

    static {
        try {
            String forceConsole = System.getProperty("txc.force.console");
            if (!StringUtils.isEmpty(forceConsole) && (forceConsole.equals("1") || Boolean.getBoolean(forceConsole))) {
                isConsoleConfig = true;
                System.out.println("txc force console config is true");
            }
        } catch (Exception e) {
        }
    }

    public static void setConsoleConfig(boolean isConsoleConfig) {
        String config = System.getProperty("txc.console.config");
        try {
            // The txc.console.config property can veto the change: the new flag is applied only
            // when the property is absent, empty or "true"; any other value leaves the flag as it
            // was.
            if (StringUtils.isEmpty(config) || Boolean.parseBoolean(config)) {
                TxcConfigHolder.isConsoleConfig = isConsoleConfig;
            } else {
                System.out.println("Manually turn off console config");
            }
        } catch (Exception e) {
            TxcConfigHolder.isConsoleConfig = isConsoleConfig;
        }
    }

    /**
     * Time of the last published alert batch, in milliseconds; starting at zero means the first
     * batch is gated only by the score threshold.
     */
    private long sendAlertLastTime = 0;
    /**
     * 600*1000 ms, i.e. ten minutes between published batches.
     */
    private static int sendAlertMaxInterval = 600*1000;
    private ExecutorService sendAlertExecutor = Executors.newSingleThreadExecutor();
    private ReentrantLock sendAlertLock = new ReentrantLock();
    private AtomicInteger sendAlertCount = new AtomicInteger(0);
    private AtomicInteger sendAlertTotalScore = new AtomicInteger(0);
    /**
     * Collects alert lines between publishes; appends stop once it reaches 1024 characters, though
     * the last append can push it past that.
     */
    private StringBuffer alarmMessage = new StringBuffer();


    private DefaultTxcConfigUtil diamondConfig = new DefaultTxcConfigUtil("com.taobao.txc.rules.");

    public static TxcConfigHolder getInstance() {
        return instance;
    }

    /**
     * timeoutMs is passed on only on the Diamond path; the console path ignores it.
     */
    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        if (isConsoleConfig) {
            return ConsoleConfig.getInstance().getConfig(dataId, group);
        }

        return DiamondUtil.current().getConfig(dataId, group, timeoutMs);
    }

    public String getConfig(String dataId, String group) {
        if (isConsoleConfig) {
            return ConsoleConfig.getInstance().getConfig(dataId, group);
        }

        return DiamondUtil.current().getConfig(dataId, group);
    }

    public void getRuleDynamic(String key, String group, IConfigCallback userCallback) {
        if (isConsoleConfig) {
            ConsoleConfig.getInstance().addRuleDynamic(key, group, userCallback);
            return;
        }
        diamondConfig.getValueDynamic(key, group, userCallback);
    }

    public boolean putSingle(String dataId, String group, String content, HttpSecurity httpSecurity) {
        if (isConsoleConfig) {
            return ConsoleConfig.getInstance().putSingle(dataId, group, content, httpSecurity);
        }

        return DiamondUtil.current().publishSingle(dataId, group, content);
    }

    public void addListener(String dataId, String group, ITxcManagerListener listener) {
        if (isConsoleConfig) {
            ConsoleConfig.getInstance().addListener(dataId, group, listener);
            return;
        }

        DiamondUtil.current().addListener(dataId, group, listener);
    }

    public String getRuleValue(String vgroupname, String key) {
        if (isConsoleConfig) {
            String result = ConsoleConfig.getInstance().getRuleValue(vgroupname, key);
            return result;
        }

        String result = diamondConfig.getValue(vgroupname, key);
        return result;
    }

    public boolean isTxcDisable(String vgroupname) {
        String isTxcDisable = null;
        isTxcDisable = getRuleValue(vgroupname, "txc.disable");

        // Only a case-insensitive "true" disables; null or any other text returns false.
        if (isTxcDisable != null && isTxcDisable.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    public Integer getCleanOldUndoLogDays(String vgroup) {
        String cleanOldUndoLogInterval = null;
        cleanOldUndoLogInterval = getRuleValue(vgroup, "txc.clean.days");

        // Returns null when the rule is missing or unparseable, for example "abc" or "7.5", so
        // callers must handle null.
        if (StringUtils.isEmpty(cleanOldUndoLogInterval)) {
            return null;
        }
        Integer result = null;
        try {
            result = Integer.parseInt(cleanOldUndoLogInterval);
        } catch (Exception e) {
        }
        return result;
    }

    public void getLoggerLevelDynamic(IConfigCallback userCallback) {
        this.getRuleDynamic("txc.log.level", group, userCallback);
    }

    public void getTableKeywordsDynamic(IConfigCallback userCallback) {
        this.getRuleDynamic("txc.table.keywords", group, userCallback);
    }

    public long getCheckAuthLevel() {
        try {
            String level = this.getRuleValue(group, "txc.check.authlevel");
            // commons-lang isNumeric rejects "-1" and null, giving 1, but accepts "", which then
            // fails parseLong and also ends in the catch returning 1; the same holds for a value
            // too large for long.
            if (!StringUtils.isNumeric(level)) {
                return 1;
            }

            return Long.parseLong(level);
        } catch (Exception e) {
            return 1;
        }
    }

    public void getWeightDynamic(IConfigCallback userCallback) {
        this.getRuleDynamic("txc.weight", group, userCallback);
    }

    public void getEnableDegrade(IConfigCallback userCallback) {
        this.getRuleDynamic("txc.degrade.enable", group, userCallback);
    }

    public static Level convertLoggerLevel(String logLevel) {
        // Unrecognized names such as "TRACE" also fall through to INFO.
        if (StringUtils.isEmpty(logLevel)) {
            return Level.INFO;
        }

        if (logLevel.equalsIgnoreCase("DEBUG")) {
            return Level.DEBUG;
        } else if (logLevel.equalsIgnoreCase("WARN")) {
            return Level.WARN;
        } else if (logLevel.equalsIgnoreCase("ERROR")) {
            return Level.ERROR;
        } else {
            return Level.INFO;
        }
    }

    public int getRetryTimesWhenLockConflict(String vgroup) {
        try {
            String times = this.getRuleValue(vgroup, "txc.retry.times");
            // Same defaulting as getCheckAuthLevel: non-numeric, empty or overflowing values give
            // 10 retries.
            if (!StringUtils.isNumeric(times)) {
                return 10;
            }

            return Integer.parseInt(times);
        } catch (Exception e) {
            return 10;
        }
    }

    public boolean getDefaultMtStatus(String vgroup) {
        try {
            String status = this.getRuleValue(vgroup, "txc.mt.default.status");
            if (StringUtils.isEmpty(status)) {
                return true;
            }

            // Only a case-insensitive "false" turns the default status off; anything else yields
            // true.
            if (status.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    public TxcIsolation getTxcGolbalLockMode(String vgroupname) {
        TxcIsolation trxLevel = TxcIsolation.READ_UNCOMMITED;
        String isolation = this.getRuleValue(vgroupname, "txc.globallock");
        // A numeric string too large for int makes parseInt throw NumberFormatException, which
        // reaches the caller because this method has no catch.
        if (StringUtils.isNotEmpty(isolation) && StringUtils.isNumeric(isolation)) {
            trxLevel = TxcIsolation.valueOf(Integer.parseInt(isolation));
        }

        return trxLevel;
    }

    /**
     * Keyed by the raw rule value rather than by vgroup, so groups with identical pattern text
     * share one compiled list.
     */
    private static ConcurrentHashMap<String, List<Pattern>> patternsMap = new ConcurrentHashMap<String, List<Pattern>>();

    public List<Pattern> getTablePatterns(String vgroupname) {
        String value = this.getRuleValue(vgroupname, "txc.table.patterns");

        if (StringUtils.isEmpty(value)) {
            return null;
        }

        List<Pattern> patternList = patternsMap.get(value);
        if (patternList == null) {
            patternList = new ArrayList<Pattern>();
            // For example "order_.*;user_.*" yields two patterns; an invalid regex makes
            // Pattern.compile throw out of this method.
            String[] patternStrs = value.split(";");

            for (String patternStr : patternStrs) {
                patternList.add(Pattern.compile(patternStr));
            }

            // Two threads may both compile the same value; putIfAbsent keeps the first list, and
            // each thread returns the list it built.
            patternsMap.putIfAbsent(value, patternList);
        }

        return patternList;
    }

    public static boolean getSkipVip(boolean defaultValue) {
        String value = System.getProperty("txc.vip.skip");
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        boolean ret = defaultValue;
        try {
            // parseBoolean does not throw, so any value other than a case-insensitive "true", such
            // as "yes", gives false rather than defaultValue.
            ret = Boolean.parseBoolean(value);
        } catch (Exception e) {
            ret = defaultValue;
        }

        return ret;
    }

    private static String instanceId = null;
    public boolean isAnalyzeEnabled() {
        try {
            String value = this.getRuleValue(group, "txc.analyze.enable");
            // Only a case-insensitive "true" enables; null or other text returns false.
            if (!"true".equalsIgnoreCase(value)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getAnalyzeClean() {
        try {
            String value = this.getRuleValue(group, "txc.analyze.clean");
            // Defaults to 7 when empty; a non-numeric value fails parseInt and also returns 7
            // through the catch.
            if (StringUtils.isEmpty(value)) {
                return 7;
            }

            return Integer.parseInt(value);
        } catch (Exception e) {
            return 7;
        }
    }

    // Alerts are collected and published in one batch at most once per interval,
    // once the accumulated severity score reaches the threshold.
	public void sendAlertWithDelay(String group, String content, int severityScore, final HttpSecurity httpSecurity) {
        // A null group drops the alert before anything is counted.
        if (group == null) {
            return;
        }

        try {
            // Count, score and message text accumulate on every call, whether or not this call
            // publishes.
            sendAlertCount.incrementAndGet();
            sendAlertTotalScore.addAndGet(severityScore);

            if (alarmMessage.length() < 1024) {
                alarmMessage.append('\n').append(Calendar.getInstance().getTime()).append('\t').append(content);
            }

            long currTime = System.currentTimeMillis();
            // Unlocked fast path; the same test is repeated under the lock so that only one thread
            // publishes per interval. Example: last publish at t=0 and score 25 at t=700000
            // publishes; a later call at t=800000 with score 30 waits until t exceeds 1300000.
            if (currTime - sendAlertLastTime > TxcConfigHolder.sendAlertMaxInterval && sendAlertTotalScore.get() >= 20) {
                try {
                    sendAlertLock.lock();
                    if (currTime - sendAlertLastTime > TxcConfigHolder.sendAlertMaxInterval && sendAlertTotalScore.get() >= 20) {
                        sendAlertLastTime = currTime;

                        // For group "g1" the data id is "com.taobao.txc.alert.g1", published under
                        // group "TXC_GROUP".
                        final String dataId = String.format("com.taobao.txc.alert.%s", group);
                        // The snapshot is taken before the counters and buffer are reset, so the
                        // next window starts empty.
                        final String finalContent = "Alarm times:" + sendAlertCount.intValue() + alarmMessage.toString();

                        alarmMessage.setLength(0);
                        sendAlertCount.set(0);
                        sendAlertTotalScore.set(0);

                        // The single-thread executor runs publishes one at a time in submission
                        // order, off the caller's thread; putSingle picks the backend when the
                        // task runs, and failures are swallowed.
                        sendAlertExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TxcConfigHolder.getInstance().putSingle(dataId, "TXC_GROUP", finalContent, httpSecurity);
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    sendAlertLock.unlock();
                }
            }
        } catch (Exception e) {
        }
    }
}
