/*
 * Client for a remote config console that fetches content by group and dataId over HTTP, keeps the
 * last known content in memory and mirrors it to local files through ConfigFiles, and long-polls
 * every registered key on one background scheduler thread. Poll responses flow into
 * processLongPollResponse, which updates configDatas and notifies ITxcManagerListener sets. Rule
 * dataIds in TXC_GROUP are parsed into key=value maps and merged by mergeRulesAndNotify into
 * global and vgroup caches, which fire IConfigCallback sets per rule key. Rule lookups check a
 * system property first, then the vgroup rule, then the global rule. Only one instance may be
 * constructed per class loader, and init starts the poller.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.common.util.http.HttpUtil;
import com.taobao.txc.common.util.http.ConfigFiles;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConsoleConfig {
	private final static LoggerWrap logger = LoggerInit.logger;

	/**
	 * Identifies one config entry; its public fields are what fastjson writes into the "keys"
	 * array of the long-poll body.
	 */
	@JSONType
	class KeyItem {
		public String group;
		public String dataId;

		public KeyItem(String group, String dataId) {
			this.group = group;
			this.dataId = dataId;
		}

		@Override
		public int hashCode() {
			// Combines group, a ',' separator and dataId, so an item with only a null group hashes
			// apart from one with only a null dataId.
			HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
			hashCodeBuilder.append(group).append(',').append(dataId);
			return hashCodeBuilder.toHashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			return this.hashCode() == obj.hashCode();
		}

		@Override
		public String toString() {
			return String.format("%s:%s", group, dataId);
		}
	}

	/**
	 * Set by either constructor path; the public constructor overwrites it, so getInstance returns
	 * the explicitly built instance.
	 */
	private static ConsoleConfig _instance;

	private static String CONFIG_SERVER_URL_ENV = "txc.configserver.url";
	private static String LONG_POLL_TIMEOUT = "30000";
	/**
	 * With scheduleAtFixedRate on a single thread, runs never overlap, so this short period makes
	 * a new poll start almost as soon as the previous one returns.
	 */
	private static long LONG_POLL_PERIOD_MS = 10;
	/**
	 * Slept inside the poll task after an IOException, which holds the only scheduler thread and
	 * so delays the next poll by this much.
	 */
	private static long LONG_POLL_FAILED_DELAY = 30000;
	private static String FAKE_CONTENT = "";

	/**
	 * Counts instances that reached init; init rejects every instance after the first.
	 */
	private static int objCount = 0;
	private String url = "https://cs2.gts.aliyuncs.com";

	private ScheduledExecutorService longPollExecutor = Executors.newSingleThreadScheduledExecutor();

	private Random random = new Random();
	/**
	 * Keys sent in each poll; a key may map to an empty set (see addRuleListener) and is still
	 * polled.
	 */
	private ConcurrentHashMap<KeyItem, Set<ITxcManagerListener>> longPollListeners = new ConcurrentHashMap<KeyItem, Set<ITxcManagerListener>>();
	/**
	 * Last known content per key; getConfig returns from here, so a failed request still yields an
	 * earlier value or a file copy.
	 */
	private ConcurrentHashMap<KeyItem, String> configDatas = new ConcurrentHashMap<KeyItem, String>();

	// these three caches only store rules;
	private ConcurrentHashMap<String, String> vgroupRuleCache = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, String> globalRuleCache = new ConcurrentHashMap<String, String>();
	/**
	 * Keyed by rule key, not vgroup name, so one set of callbacks receives both vgroup and global
	 * changes for that key.
	 */
	private ConcurrentHashMap<String, Set<IConfigCallback>> vgroupRuleCallbacks = new ConcurrentHashMap<String, Set<IConfigCallback>>();

	/**
	 * A system property set under CONFIG_SERVER_URL_ENV still overrides this url inside init. If
	 * getInstance already built an instance, init throws here.
	 */
	public ConsoleConfig(String url) {
		this.url = url;
		init();
		_instance = this;
	}

	private ConsoleConfig() {
		init();
	}

	/**
	 * Lazily builds the instance with the default url, using double-checked locking on the class.
	 */
	public static ConsoleConfig getInstance() {
		if (_instance == null) {
			synchronized (ConsoleConfig.class) {
				if (_instance == null) {
					_instance = new ConsoleConfig();
				}
			}
		}

		return _instance;
	}

	public void printUsage() {
		logger.info(String.format("Use console config url:%s", url));
	}

	private void startLongPollSchedule() {
		// First run comes 5000 ms after construction, then runs repeat back to back.
		longPollExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				try {
					// Nothing is posted until some key is registered.
					if (longPollListeners.size() > 0) {
						sb.append(url).append("/cs/api/config.json");
						Map<String, Object> body = new HashMap<String, Object>();
						body.put("timeout", LONG_POLL_TIMEOUT);
						body.put("keys", longPollListeners.keySet());

						String contents = HttpUtil.post(sb.toString(), null, JSON.toJSONString(body));
						// An empty body means nothing to apply; a non-empty one is trimmed and
						// parsed as a JSON array.
						if (!StringUtils.isEmpty(contents)) {
							processLongPollResponse(StringUtils.trim(contents));
						}
					}
				} catch (IOException e) {
					// On network failure, keys never loaded into memory are filled from their
					// local file copies and delivered to listeners.
					logger.error(TxcErrCode.HttpAccessError.errMessage,
							String.format("POST keys:%s", longPollListeners.keySet()), e);
					// try load local cache

					try {
						Map<String, String> globalRules = new HashMap<String, String>();
						Map<String, String> vgroupRules = new HashMap<String, String>();

						for (KeyItem keyItem : longPollListeners.keySet()) {
							String content = null;
							boolean isRule = false;
							// Only keys missing from configDatas are read from file; in the else
							// branch content is still null, so keys already in memory always take
							// the continue.
							if (!configDatas.containsKey(keyItem)) {
								synchronized (configDatas) {
									if (!configDatas.containsKey(keyItem)) {
										content = StringUtils.trim(ConfigFiles
												.readConfig(keyItem.group, keyItem.dataId));
										logger.info(String.format("POST loadCache dataId:%s group:%s value:%s",
												keyItem.dataId, keyItem.group, content));
										if (!StringUtils.isEmpty(content)) {
											configDatas.put(keyItem, content);
											isRule = preProcessRules(globalRules, vgroupRules, keyItem.group,
													keyItem.dataId, content);
										}
									}
								}
							} else if (StringUtils.isEmpty(content)
									|| StringUtils.equals(configDatas.get(keyItem), content)) {
								// content == null only happens when it's never
								// being set
								continue;
							}

							// Content is non-null only when a file copy was just loaded; rule keys
							// are delivered through mergeRulesAndNotify instead.
							if (!isRule && content != null) {
								// not rule config, notify directly
								Set<ITxcManagerListener> listeners = longPollListeners.get(keyItem);
								if (listeners != null) {
									for (ITxcManagerListener listener : listeners) {
										try {
											listener.receiveConfigInfo(content);
										} catch (Exception ie) {
										}
									}
								}
							}
						}

						if (!globalRules.isEmpty() || !vgroupRules.isEmpty()) {
							mergeRulesAndNotify(globalRules, vgroupRules);
						}
					} catch (Exception e1) {
						logger.error(TxcErrCode.UnknownAppError, e1);
					}

					try {
						Thread.sleep(LONG_POLL_FAILED_DELAY);
					} catch (InterruptedException ie) {
					}
				} catch (Exception ie) {
					// Catching everything keeps the task alive, because an exception escaping a
					// scheduleAtFixedRate task stops all later runs.
					logger.error(TxcErrCode.UnknownAppError, ie);
				}
			}
		}, 5000, LONG_POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * A non-empty system property overrides the url given to the constructor.
	 */
	private void init() {
		String url = System.getProperty(CONFIG_SERVER_URL_ENV);
		if (!StringUtils.isEmpty(url)) {
			this.url = url;
		}

		try {
			// Construction fails unless Apache HttpClient is on the classpath.
			Class.forName("org.apache.http.client.HttpClient");
		} catch (ClassNotFoundException e) {
			logger.info("console config init error, no httpclient jar!");
			throw new RuntimeException(e);
		}

		synchronized (ConsoleConfig.class) {
			objCount++;
		}

		// The count is raised before this check, so a rejected second instance still counts, and
		// any later attempt also throws.
		if (objCount > 1) {
			throw new RuntimeException(String.format("should create console only once! %s", this.url));
		}
		// The poller starts before the constructor returns; the first run waits the 5000 ms
		// initial delay.
		startLongPollSchedule();
		printUsage();
	}

	/**
	 * Splits content on CR and LF and stores each non-blank line at its first '='; for example
	 * "a=1\r\nb=x=y" gives a→"1" and b→"x=y", and "c=" gives c→"". Keys and values are not
	 * trimmed. A line with no '=' or starting with '=' throws TxcException, leaving earlier lines
	 * already in the map. Null or empty content leaves the map unchanged.
	 */
	void parseRules(Map<String, String> rules, String content) {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		StringTokenizer token = new StringTokenizer(content, "\r\n");
		while (token.hasMoreElements()) {
			String rule = token.nextToken();
			if (rule == null || rule.trim().length() == 0)
				continue;

			int epos = rule.indexOf('=');
			if (epos <= 0) {
				throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
			}
			rules.put(rule.substring(0, epos), rule.substring(epos + 1));
		}

	}

	/**
	 * A dataId counts as a rule when it contains the rules prefix and the group is TXC_GROUP. The
	 * global dataId fills globalRules; every other rule dataId, whatever its vgroup, merges into
	 * the single vgroupRules map. Parse errors propagate to the caller.
	 */
	private boolean preProcessRules(Map<String, String> globalRules, Map<String, String> vgroupRules, String group,
			String dataId, String content) {
		boolean isRule = false;
		if (dataId.indexOf("com.taobao.txc.rules") != -1 && group.equals("TXC_GROUP")) {
			isRule = true;
			if (dataId.equals("com.taobao.txc.rules.global")) {

				parseRules(globalRules, content);
			} else {
				parseRules(vgroupRules, content);
			}
		}
		return isRule;
	}

	/**
	 * Expects a JSON array of objects with group, dataId and content; entries with empty content
	 * are skipped.
	 */
	public void processLongPollResponse(String contents) {
		JSONArray jsonArray = null;
		try {
			jsonArray = JSON.parseArray(contents);
			if (jsonArray == null)
				return;
		} catch (Exception e) {
			logger.error("poll Json parse failed ", String.format("contents:%s", contents), e);
			return;
		}

		Map<String, String> globalRules = new HashMap<String, String>();
		Map<String, String> vgroupRules = new HashMap<String, String>();

		for (int i = 0; i < jsonArray.size(); ++i) {
			JSONObject obj = jsonArray.getJSONObject(i);
			if (obj != null) {
				String group = obj.getString("group");
				String dataId = obj.getString("dataId");
				String content = obj.getString("content");

				if (!StringUtils.isEmpty(content)) {
					content = StringUtils.trim(content);
					KeyItem keyItem = new KeyItem(group, dataId);

					// Rules are parsed before the unchanged-content check, so unchanged rule
					// dataIds still feed the merged maps that replace the caches below.
					boolean isRule = preProcessRules(globalRules, vgroupRules, group, dataId, content);

					// A key's first content is stored and falls through to the file write and
					// notification.
					if (!configDatas.containsKey(keyItem)) {
						synchronized (configDatas) {
							if (!configDatas.containsKey(keyItem)) {
								configDatas.put(keyItem, content);
							}
						}
					} else if (StringUtils.equals(configDatas.get(keyItem), content)) {
						// same content, ignore
						continue;
					}

					// For a key already in memory, configDatas changes only when the file write
					// succeeds; otherwise the old value stays and the same content counts as new
					// on the next poll.
					if (ConfigFiles.writeConfig(group, dataId, content)) {
						configDatas.put(keyItem, content);
					}

					logger.info(String.format("received updated group:%s dataId:%s content:%s", group, dataId, content));

					// Matches listeners by comparing fields; a listener that throws is skipped so
					// the others still receive the content.
					if (!isRule && !longPollListeners.isEmpty()) {
						Iterator<KeyItem> iter = longPollListeners.keySet().iterator();
						while (iter.hasNext()) {
							KeyItem item = iter.next();
							if (item != null && item.dataId.equals(dataId) && item.group.equals(group)) {
								Set<ITxcManagerListener> listeners = longPollListeners.get(item);
								if (listeners != null) {
									for (ITxcManagerListener listener : listeners) {
										try {
											listener.receiveConfigInfo(content);
										} catch (Exception e) {
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (!globalRules.isEmpty() || !vgroupRules.isEmpty()) {
			// notify callback
			mergeRulesAndNotify(globalRules, vgroupRules);
		}
	}

	/**
	 * Fires vgroup changes first, then global changes that no vgroup value shadows, then replaces
	 * each cache whose incoming map is non-empty. Example: old vgroup cache {timeout=5, retry=3},
	 * new vgroup map {retry=3}, global {timeout=10} unchanged. timeout counts as removed, so the
	 * global pass still fires callback("10").
	 */
	private void mergeRulesAndNotify(Map<String, String> globalRules, Map<String, String> vgroupRules) {
		Set<String> processedGlobalKeys = new HashSet<String>();

		Set<String> removedVgroupKeys = new HashSet<String>();
		if (!vgroupRules.isEmpty()) {

			for (String key : vgroupRules.keySet()) {
				String value = vgroupRules.get(key);
				// Fires only for a non-empty value that is new or differs from the cache.
				if (!StringUtils.isEmpty(value)
						&& (!vgroupRuleCache.containsKey(key) || !vgroupRuleCache.get(key).equals(value))) {

					if (vgroupRuleCallbacks.containsKey(key)) {
						Set<IConfigCallback> cbs = vgroupRuleCallbacks.get(key);
						for (IConfigCallback cb : cbs) {
							try {
								cb.callback(value);
							} catch (Exception e) {
							}
						}
					}
					// A key changed here and also present in the global map is marked so the
					// global pass does not fire it a second time.
					if (globalRules.containsKey(key)) {
						processedGlobalKeys.add(key);
					}
				}
			}

			// Keys in the old vgroup cache but absent from the new map; the global pass
			// re-delivers their global value.
			removedVgroupKeys.addAll(vgroupRuleCache.keySet());
			removedVgroupKeys.removeAll(vgroupRules.keySet());

			// The whole cache is replaced, so keys absent from this response's vgroup maps are
			// dropped.
			vgroupRuleCache.clear();
			vgroupRuleCache.putAll(vgroupRules);
		}

		if (!globalRules.isEmpty()) {
			for (String key : globalRules.keySet()) {
				// A vgroup value overrides the global value for the same key, so global changes to
				// a key that has a non-empty vgroup value are not delivered.
				if (processedGlobalKeys.contains(key) || StringUtils.isNotEmpty(vgroupRuleCache.get(key))) {
					continue;
				}
				String value = globalRules.get(key);
				// Fires when the global value is new, changed, or no longer shadowed by a removed
				// vgroup value.
				if (!StringUtils.isEmpty(value) && (!globalRuleCache.containsKey(key)
						|| !globalRuleCache.get(key).equals(value) || removedVgroupKeys.contains(key))) {
					if (vgroupRuleCallbacks.containsKey(key)) {
						Set<IConfigCallback> cbs = vgroupRuleCallbacks.get(key);
						for (IConfigCallback cb : cbs) {
							try {
								cb.callback(value);
							} catch (Exception e) {
							}
						}
					}
				}
			}
			// Replaced only when the response carried the global dataId, so the cache matches the
			// server's latest global content.
			globalRuleCache.clear();
			globalRuleCache.putAll(globalRules);
		}
	}

	public String getConfig(String dataId, String group) {
		// A timeout of 0 keeps the default connect timeouts.
		return getConfig(dataId, group, 0L);
	}

	/**
	 * Same as getConfig(dataId, group), with timeoutMs (when above 0) as the connect timeout.
	 */
	public String getConfig(String dataId, String group, long timeoutMs) {
		// Returns whatever configDatas holds after the attempt, so a failed request yields the
		// earlier value or a local file copy.
		KeyItem keyItem = null;

		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group))
			return null;
		keyItem = new KeyItem(group, dataId);

		StringBuilder sb = new StringBuilder();

		try {
			sb.append(url).append("/cs/api/config.co?");

			sb.append("group=").append(URLEncoder.encode(group, "UTF-8"));
			sb.append("&dataId=").append(URLEncoder.encode(dataId, "UTF-8"));
			sb.append("&timeout=").append(0);
			// Waits 30000 ms for a key never loaded, 5000 ms when a cached copy can serve as
			// fallback; a positive timeoutMs overrides both, clamped to Integer.MAX_VALUE
			// (3000000000 becomes 2147483647).
			int connTimeout = 30000;
			if (configDatas.containsKey(keyItem)) {
				connTimeout = 5000;
			}
			if (timeoutMs > 0) {
				connTimeout = (int) Math.min(timeoutMs, Integer.MAX_VALUE);
			}

			String content = StringUtils.trim(HttpUtil.get(sb.toString(), connTimeout));

			// An empty reply is returned as is and does not clear the cached value.
			if (StringUtils.isEmpty(content)) {
				logger.info(String.format("dataid:%s,group:%s is empty", dataId, group));
				return content;
			}

			// Memory is updated only after the local file write succeeds, keeping the two copies
			// in step.
			if (!configDatas.containsKey(keyItem) || !StringUtils.equals(configDatas.get(keyItem), content)) {
				synchronized (configDatas) {
					if (!configDatas.containsKey(keyItem) || !StringUtils.equals(configDatas.get(keyItem), content)) {
						// write to local cache
						if (ConfigFiles.writeConfig(group, dataId, content)) {
							configDatas.put(keyItem, content);
						}
					}
				}
			}
		} catch (TxcException e) {
			// Not found returns null without clearing any cached value; the finally sleep still
			// runs.
			if (e.getErrcode() == TxcErrCode.HttpDataNotExistError) {
				logger.warn(String.format("http get return 404 dataId:%s,group:%s", dataId, group));
				return null;
			} else {
				logger.error(e.getMessage(), String.format("GET dataId:%s group:%s", dataId, group), e);
				// For other errors the file copy is loaded only when memory holds nothing for the
				// key.
				if (!configDatas.containsKey(keyItem)) {
					synchronized (configDatas) {
						if (!configDatas.containsKey(keyItem)) {
							// try use local cache
							String content = StringUtils.trim(ConfigFiles.readConfig(group, dataId));
							logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group,
									content));
							if (!StringUtils.isEmpty(content)) {
								configDatas.put(keyItem, content);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("GET dataId:%s group:%s", dataId, group), e);
			if (!configDatas.containsKey(keyItem)) {
				synchronized (configDatas) {
					if (!configDatas.containsKey(keyItem)) {
						// try use local cache
						String content = StringUtils.trim(ConfigFiles.readConfig(group, dataId));
						logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group, content));
						if (!StringUtils.isEmpty(content)) {
							configDatas.put(keyItem, content);
						}
					}
				}
			}
		} finally {
			// Every call that reaches the request, including the 404 return, sleeps 100 to 199 ms.
			int rand = random.nextInt(100);
			try {
				Thread.sleep(100 + rand);
			} catch (InterruptedException e) {
			}
		}

		String res = configDatas.get(keyItem);
		logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, res));
		return res;
	}

	/**
	 * Keeps only the first listener per key: later calls for a registered key, even with a
	 * different listener, are logged and ignored. This includes keys registered with an empty set
	 * by addRuleListener.
	 */
	public void addListener(String dataId, String group, ITxcManagerListener listener) {
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || listener == null) {
			return;
		}

		KeyItem fullkey = new KeyItem(group, dataId);
		if (!longPollListeners.containsKey(fullkey)) {
			synchronized (longPollListeners) {
				if (!longPollListeners.containsKey(fullkey)) {
					longPollListeners.put(fullkey, new HashSet<ITxcManagerListener>());
				}
			}
			Set<ITxcManagerListener> listeners = longPollListeners.get(fullkey);
			listeners.add(listener);
		} else {
			logger.info(String.format("ignore duplicated dataId:%s group:%s addListener", dataId, group));
		}
	}

	/**
	 * A key that loses its last listener stays in longPollListeners.
	 */
	public void removeListener(String dataId, String group, ITxcManagerListener listener) {
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || listener == null) {
			return;
		}
		// The key stays registered for long polling (possibly with no listener), so its content
		// keeps being cached.
		Set<ITxcManagerListener> listeners = longPollListeners.get(new KeyItem(group, dataId));
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Registers the rule dataId for polling with an empty listener set, so its updates arrive
	 * through mergeRulesAndNotify. A null callback only registers polling. Callbacks are stored
	 * under the rule key, shared by every vgroup.
	 */
	private void addRuleListener(String key, String dataId, String group, IConfigCallback callback) {
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
			return;
		}

		KeyItem fullkey = new KeyItem(group, dataId);
		if (!longPollListeners.containsKey(fullkey)) {
			synchronized (longPollListeners) {
				if (!longPollListeners.containsKey(fullkey)) {
					longPollListeners.put(fullkey, new HashSet<ITxcManagerListener>());
				}
			}
		}

		if (callback != null) {

			if (!vgroupRuleCallbacks.containsKey(key)) {
				synchronized (vgroupRuleCallbacks) {
					if (!vgroupRuleCallbacks.containsKey(key)) {
						vgroupRuleCallbacks.put(key, new HashSet<IConfigCallback>());
					}
				}
			}
			Set<IConfigCallback> callbacks = vgroupRuleCallbacks.get(key);
			callbacks.add(callback);
		}
	}

	public boolean putSingle(String dataId, String group, String content) {
		return putSingle(dataId, group, content, null);
	}

	/**
	 * Posts only when httpSecurity is given or dataId equals that exact literal; otherwise logs
	 * and returns false. Each header is added only when its value is non-null. True means the post
	 * did not throw; the reply body is not read.
	 */
	public boolean putSingle(String dataId, String group, String content, HttpSecurity httpSecurity) {
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(content)) {
			return false;
		}
		if (httpSecurity != null || StringUtils.equals(dataId, "com.taobao.txc.alert.%s")) {
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(url).append("/cs/api/putSingle.json");
				Map<String, String> body = new HashMap<String, String>();

				body.put("group", group);
				body.put("dataId", dataId);
				body.put("content", content);

				Map<String, String> headers = null;
				if (httpSecurity != null) {
					headers = new HashMap<String, String>();
					if (httpSecurity.getAccessKey() != null) {
						headers.put("CS-AK", httpSecurity.getAccessKey());
					}
					if (httpSecurity.getAppName() != null) {
						headers.put("CS-AppName", httpSecurity.getAppName());
					}
					if (httpSecurity.getVgroup() != null) {
						headers.put("CS-Vgroup", httpSecurity.getVgroup());
					}
					if (httpSecurity.getDigest() != null) {
						headers.put("CS-Digest", httpSecurity.getDigest());
					}
				}
				HttpUtil.post(sb.toString(), headers, JSON.toJSONString(body));
				logger.info(String.format("POST update dataId%s group:%s", dataId, group));
			} catch (Exception e) {
				logger.error(TxcErrCode.HttpAccessError.errMessage,
						String.format("POST update dataId:%s group:%s", dataId, group), e);
				return false;
			}

			return true;
		}

		logger.warn(String.format("putSingle without security dataId:%s group:%s content:%s", dataId, group, content));
		return false;
	}

	/**
	 * Publishes one datum of an aggregated dataId; the console merges the datums into the dataId's
	 * content.
	 */
	public boolean putAggr(String dataId, String group, String datumId, String content) {
		// Empty dataId, group, datumId or content returns false without a request.
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(datumId)
				|| StringUtils.isEmpty(content)) {
			return false;
		}
		Map<String, String> body = new HashMap<String, String>();
		body.put("group", group);
		body.put("dataId", dataId);
		body.put("datumId", datumId);
		body.put("content", content);
		return postAggr("/cs/api/putAggr.json", body);
	}

	/**
	 * Empty dataId, group or datumId returns false without a request.
	 */
	public boolean removeAggr(String dataId, String group, String datumId) {
		if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(datumId)) {
			return false;
		}
		Map<String, String> body = new HashMap<String, String>();
		body.put("group", group);
		body.put("dataId", dataId);
		body.put("datumId", datumId);
		return postAggr("/cs/api/removeAggr.json", body);
	}

	/**
	 * Returns true whenever the post does not throw; the reply body is not inspected.
	 */
	private boolean postAggr(String path, Map<String, String> body) {
		try {
			HttpUtil.post(url + path, null, JSON.toJSONString(body));
			logger.info(String.format("POST %s dataId:%s group:%s datumId:%s", path, body.get("dataId"),
					body.get("group"), body.get("datumId")));
			return true;
		} catch (Exception e) {
			logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("POST %s dataId:%s group:%s datumId:%s",
					path, body.get("dataId"), body.get("group"), body.get("datumId")), e);
			return false;
		}
	}

	/**
	 * Prefix of the server-side rule dataIds (prefix + vgroup, prefix + "global"); null until
	 * enableServerRule.
	 */
	private static volatile String serverRulePrefix = null;
	/**
	 * Parsed rule maps per dataId; the listener swaps in a new map on update, so a caller holding
	 * the old map keeps seeing old values.
	 */
	private final ConcurrentHashMap<String, Map<String, String>> serverRules = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * Static, so it applies to every instance; until it is called, getServerRuleValue returns only
	 * system properties.
	 */
	public static void enableServerRule(String prefix) {
		serverRulePrefix = prefix;
	}

	/**
	 * priority: vm parameter > server rule of the vgroup > server global rule. Each rule dataId is
	 * read once and then kept current by a listener.
	 */
	public String getServerRuleValue(String vgroupName, String key) {
		String value = System.getProperty(key);
		if (StringUtils.isNotEmpty(value)) {
			return value;
		}
		String prefix = serverRulePrefix;
		if (prefix == null || StringUtils.isEmpty(key)) {
			return null;
		}
		if (StringUtils.isNotEmpty(vgroupName)) {
			// With prefix "p." and vgroup "vg1" this reads dataId "p.vg1"; an empty or missing
			// value falls through to "p.global".
			value = loadServerRules(prefix + vgroupName).get(key);
			if (StringUtils.isNotEmpty(value)) {
				return value;
			}
		}
		return loadServerRules(prefix + "global").get(key);
	}

	/**
	 * The first call per dataId fetches under the serverRules lock, so concurrent callers wait
	 * through getConfig and its sleep. The map is cached even when empty or partly parsed, so the
	 * dataId is not fetched again; only the listener refreshes it.
	 */
	private Map<String, String> loadServerRules(final String dataId) {
		Map<String, String> rules = serverRules.get(dataId);
		if (rules != null) {
			return rules;
		}
		synchronized (serverRules) {
			rules = serverRules.get(dataId);
			if (rules == null) {
				rules = new ConcurrentHashMap<String, String>();
				try {
					parseRules(rules, getConfig(dataId, "TXC_GROUP"));
				} catch (TxcException e) {
					logger.warn(String.format("invalid server rules %s: %s", dataId, e.getMessage()));
				}
				serverRules.put(dataId, rules);
				// addListener keeps only the first listener per key, so if this dataId is already
				// registered this listener is not attached and the map is never refreshed.
				addListener(dataId, "TXC_GROUP", new ITxcManagerListener() {
					@Override
					public java.util.concurrent.Executor getExecutor() {
						return null;
					}

					@Override
					public void receiveConfigInfo(String configInfo) {
						Map<String, String> fresh = new ConcurrentHashMap<String, String>();
						// A parse error here is caught by the caller that notifies listeners, so
						// the previous map stays in place.
						parseRules(fresh, configInfo);
						serverRules.put(dataId, fresh);
					}
				});
			}
		}
		return rules;
	}

	/***
	 * priority: vm parameter > VGROUP_RULE(dynamic) > GLOBAL_RULE(dynamic)
	 * 
	 * @param vgroupName
	 * @param key
	 */
	public String getRuleValue(String vgroupName, String key) {
		// first take vm property as the top priority
		String value = System.getProperty(key);
		if (StringUtils.isNotEmpty(value)) {
			return value;
		}

		// The global value is looked up on every call, loading the global rules on first use.
		String globalRuleValue = getRuleDynamicInternal("global", key, null);
		// The vgroup cache is shared by all vgroups and keyed only by rule key, so once any vgroup
		// supplies the key, no other vgroup dataId is fetched for it.
		if (StringUtils.isNotEmpty(vgroupName) && !vgroupName.equals("global")
				&& !vgroupRuleCache.keySet().contains(key)) {
			synchronized (vgroupRuleCache) {
				if (!vgroupRuleCache.keySet().contains(key)) {
					// The empty callback only makes addRuleListener register the vgroup dataId for
					// polling.
					getRuleDynamicInternal(vgroupName, key, new IConfigCallback() {
						@Override
						public void callback(String content) {
						}
					});
				}
			}
		}
		// A placeholder or empty vgroup value falls back to the global value.
		if (vgroupRuleCache.containsKey(key)) {
			String vgroupValue = vgroupRuleCache.get(key);
			if (!StringUtils.isEmpty(vgroupValue)) {
				return vgroupValue;
			}
		}

		return globalRuleValue;
	}

	public void addRuleDynamic(String key, String vgroupName, IConfigCallback callback) {
		// first take vm property as the top priority
		String value = System.getProperty(key);
		if (StringUtils.isNotEmpty(value)) {
			// A system property value is delivered once, and nothing is registered for polling.
			callback.callback(value);
			return;
		}

		// get global transaction rules
		String globalResult = getRuleDynamicInternal("global", key, callback);

		String vgroupResult = null;
		if (!StringUtils.isEmpty(vgroupName) && !vgroupName.equals("global")) {
			vgroupResult = getRuleDynamicInternal(vgroupName, key, callback);
		}

		// An empty placeholder value counts as unset, so a vgroup that lacks the key hands the
		// global value to the callback.
		if (StringUtils.isNotEmpty(vgroupResult)) {
			callback.callback(vgroupResult);
		} else if (globalResult != null) {
			callback.callback(globalResult);
		}
	}

	// callback maybe null
	private String getRuleDynamicInternal(String vgroupName, String key, IConfigCallback callback) {
		if (StringUtils.isEmpty(vgroupName) || StringUtils.isEmpty(key)) {
			return null;
		}
		String result = null;
		String dataId = String.format("com.taobao.txc.rules.%s", vgroupName);

		try {
			ConcurrentHashMap<String, String> rulecache = null;
			if (vgroupName.equals("global")) {
				rulecache = globalRuleCache;
			} else {
				rulecache = vgroupRuleCache;
			}

			if (rulecache.containsKey(key)) {
				result = rulecache.get(key);
			} else if (rulecache.isEmpty()) {
				synchronized (rulecache) {
					if (rulecache.isEmpty()) {
						String content = this.getConfig(dataId, "TXC_GROUP");
						Map<String, String> rules = new HashMap<String, String>();
						parseRules(rules, content);
						rulecache.putAll(rules);

						if (!rulecache.containsKey(key)) {
							rulecache.put(key, FAKE_CONTENT);
						}
					}
				}
			}

			if (result == null) {
				result = rulecache.get(key);
			}

			// Runs on every call, hit or miss, so each lookup keeps the dataId polled and adds any
			// callback.
			this.addRuleListener(key, dataId, "TXC_GROUP", callback);
		} catch (Exception e) {

		}

		return result;
	}
}
