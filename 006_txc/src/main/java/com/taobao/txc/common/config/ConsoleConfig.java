/*
 * Client for a remote configuration console that reads, caches, publishes and watches config
 * entries keyed by group and dataId. getConfigWithTimeout pulls one entry over HTTP, while
 * onConfigPoll takes a JSON array of polled entries, updates the shared contentCache and local
 * files, and notifies ConfigListeners. Entries in TXC_GROUP whose dataId contains the rules prefix
 * are parsed as key=value rule sets into two maps, which getRule and watchRule fill lazily and
 * notifyRuleChanges replaces after each poll. Requests rotate through a list of server URLs on IO
 * failure, and only one instance may be constructed per process.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.helper.AccessCredential;
import com.taobao.txc.common.util.helper.HttpUtils;
import com.taobao.txc.common.util.helper.LocalConfigFiles;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ConsoleConfig
{
    static final LoggerWrap log = LoggerInit.logger;
    /**
     * A single thread means runs of the poll task never overlap; a run that overruns delays the
     * next one instead of running concurrently.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Server base URLs; setUrls replaces this default single entry when the system property or the
     * constructor argument is non-empty.
     */
    private String urls[] = { new String("https://cs2.gts.aliyuncs.com") };
    /**
     * Index into urls of the server that every request uses; only setUrls and switchUrl move it.
     */
    private int urlIndex = 0;
    /**
     * Set by the public constructor or lazily by getInstance; init rejects a second construction,
     * so the two paths cannot both create one.
     */
    private static ConsoleConfig instance;
    private static String CONFIG_SERVER_URL_KEY = "txc.configserver.url";
    
    CallbackHandler callback;
    static String DEFAULT_TIMEOUT_TEXT= "30000";
    /**
     * Period between poll starts, applied after an initial delay of 5000 ms.
     */
    private static long pollIntervalMs = 10;
    static long timeoutMs = 30000;
    /**
     * Counts constructions across the process; init throws once it exceeds one.
     */
    private static int instanceCount = 0;
    /**
     * When non-null at construction, init starts the callback handler with this URL.
     */
    private static String pendingConfigUrl = null;

    
    private Random random = new Random();
    /**
     * Config listeners per key; a key present with an empty set still blocks addListener, which
     * only adds when the key is absent.
     */
    ConcurrentHashMap<KeyItem,Set<ConfigListener>> listeners =new ConcurrentHashMap<KeyItem,Set<ConfigListener>>();
    /**
     * Last content seen per key, filled by polls, direct reads and the local file fallback; it
     * decides whether a polled entry counts as changed.
     */
    ConcurrentHashMap<KeyItem,String> contentCache = new ConcurrentHashMap<KeyItem,String>();
    /**
     * Maps a key to the instance carrying its version; since KeyItem equality ignores version, any
     * key with the same group and dataId finds the versioned one.
     */
    private ConcurrentHashMap<KeyItem, KeyItem> versionItems = new ConcurrentHashMap<KeyItem, KeyItem>();
    
    /**
     * Entries parsed from TXC rule dataIds other than com.taobao.txc.rules.global, plus empty
     * placeholders added by loadRule.
     */
    private ConcurrentHashMap<String, String> globalRules = new ConcurrentHashMap<String, String>();
    /**
     * Entries parsed from the dataId com.taobao.txc.rules.global, plus empty placeholders added by
     * loadRule.
     */
    private ConcurrentHashMap<String, String> groupRules = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, Set<RuleListener>> ruleListeners = new ConcurrentHashMap<String, Set<RuleListener>>();
    
    /**
     * Placeholder stored for a rule that the loaded set lacks, so later lookups find the key and
     * do not fetch again.
     */
    private static String EMPTY_VALUE = "";

    /**
     * Swaps each key for the stored versioned instance with the same group and dataId, so callers
     * get the version the last poll reported; keys never seen with a version are returned as
     * given.
     */
    public Set<KeyItem> resolveKeys(Set<KeyItem> serverKeys) {
    	HashSet<KeyItem> resolveKeys = new HashSet<KeyItem>();
    	for (KeyItem serverKey : serverKeys) {
    		if (versionItems.containsKey(serverKey)) {
    			resolveKeys.add(versionItems.get(serverKey));
    		} else {
    			resolveKeys.add(serverKey);
    		}
    	}
    	return resolveKeys;
    }
    
    private void setUrls(String urlConfigs)
    {
    	// Empty input keeps the current list.
    	if (StringUtils.isEmpty(urlConfigs)) {
    		return;
    	}
    	
    	// split drops trailing empty parts, so "a,b," yields two URLs, while "a,,b" keeps an empty
    	// middle part and is rejected below.
    	String[] urls = urlConfigs.split(",");
    	for (int i = 0; i < urls.length; i++) {
    		if (urls[i].isEmpty()) {
    			throw new IllegalArgumentException("empty url in " + urlConfigs);
    		}
    	}
    	this.urls = urls;
    	// With several servers the start index is random, e.g. nextInt(3) picks 0, 1 or 2, so
    	// clients spread their first requests.
    	if (this.urls.length == 1) {
    		urlIndex = 0;
    	} else {
    		urlIndex = new Random().nextInt(this.urls.length);
    	}
    }
    
    private boolean switchUrl()
    {
    	// False tells the retry loops there is no other server, so they give up after one failed
    	// attempt.
    	if (urls.length == 1) {
    		return false;
    	}
    	
    	// Round robin: with three URLs, index 2 moves to 0.
    	urlIndex = (urlIndex + 1) % urls.length;
    	log.info("change console config url to {}", currentUrl());
    	return true;
    }
    
    private String currentUrl()
    {
    	return urls[urlIndex];
    }

    /**
     * Builds the process-wide instance from a comma-separated URL list; instance is assigned only
     * after init has succeeded.
     */
    public ConsoleConfig(String serverUrls)
    {
    	init(serverUrls);
    	instance = this;
    }
    
    /**
     * Used by getInstance; relies on the system property or the default URL.
     */
    private ConsoleConfig() 
    {
    	init(null);
    }

    /**
     * Creates the handler at most once; later calls with a different URL are ignored.
     */
    public void startCallback(String url)
    {
        if (callback == null)
            callback = new CallbackHandler(this,url);
    }

    /**
     * Double-checked creation under the class lock; if the public constructor already ran, its
     * instance is returned.
     */
    public static ConsoleConfig getInstance()
    {
        if (instance == null)
        {
        	synchronized(ConsoleConfig.class) {
        		if (instance == null) {
        			instance = new ConsoleConfig();
        		}
        	}
        }
        return instance;
    }

    public void logUrl()
    {
        log.info(String.format("Use console config url:%s", currentUrl()));
    }

    /**
     * Posts to the current server and, on IOException, switches server and retries. Tracing retry:
     * a failure at 2 (becomes 1, switch), at 1 (becomes 0, switch), then at 0 throws, so there are
     * at most three attempts; with one URL, switchUrl returns false and the first failure is
     * thrown.
     */
    private String postWithRetry(String path,Map<String,String> headers, String content) throws IOException
    {
    	int retry = 2;
    	IOException ex = null;
    	while (true) {
    		String url = currentUrl() + path;
	        try {
	            return HttpUtils.httpPost(url, headers, content);
	        } catch (IOException e) {
				if (retry-- <= 0 || !switchUrl()) {
					throw e;
				}
			}
    	}
    }

    private void schedulePoll()
    {
        // First run after 5000 ms, then every pollIntervalMs; the task gets this instance, so
        // polling starts before the constructor returns.
        this.scheduler.scheduleAtFixedRate(new PollTask(this),5000, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void init(String serverUrls)
    {
    	// The system property wins over the constructor argument; if both are empty the default
    	// URL stays.
    	String arg = System.getProperty(CONFIG_SERVER_URL_KEY);
    	if (StringUtils.isNotEmpty(arg)) {
    		setUrls(arg);
    	} else if (StringUtils.isNotEmpty(serverUrls)) {
    		setUrls(serverUrls);
    	}
        try
        {
            // Fails fast when Apache HttpClient is absent, before the instance is counted.
            Class.forName("org.apache.http.client.HttpClient");
        }
        catch (ClassNotFoundException e)
        {
            log.info("console config init error, no httpclient jar!");
            throw new RuntimeException(e);
        }
        
        synchronized(ConsoleConfig.class) {
        	instanceCount++;
        }
        // The counter is raised before the check, so every construction after the first throws
        // here.
        if (instanceCount > 1) {
        	throw new RuntimeException(String.format("should create console only once! %s", currentUrl()));
        }
        
        if (pendingConfigUrl != null)
        {
            startCallback(pendingConfigUrl);
        }
        
        // Polling and logging come last, after the URLs and the optional callback are in place.
        schedulePoll();

        logUrl();
    }
    
    // Parses "key=value" lines into the given map.
    private void parseRules(Map<String, String> rules, String content) {
    	if (StringUtils.isEmpty(content)) {
    		return;
    	}
    	
        // Both CR and LF are delimiters, so CRLF endings produce no empty tokens, and blank lines
        // are skipped below.
        StringTokenizer st = new StringTokenizer(content, "\r\n");
        while (true) {
        	if (!st.hasMoreElements()) {
        		break;
        	}
        	
    		String line = st.nextToken();
    		if (line == null || line.trim().length() == 0) {
    			continue;
    		}

    		int pos = line.indexOf('=');
    		// A pos of 0 means an empty key and -1 means no '='; both abort the whole parse,
    		// leaving the entries already put in the map.
    		if (pos <= 0) {
				throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
    		}

			// Splits at the first '=' without trimming, so "a=b=c" stores key "a" with value
			// "b=c", and " a = 1" stores key " a ".
			rules.put(line.substring(0, pos), line.substring(pos + 1));
        }
    }
    
    /**
     * Routes a TXC_GROUP entry whose dataId contains the rules prefix: exactly
     * com.taobao.txc.rules.global goes into the first map and any other such dataId into the
     * second. Returns true for these rule entries so that onConfigPoll skips ordinary listeners
     * for them.
     */
    private boolean applyRuleEntry(Map<String, String> groupRules, Map<String, String> globalRules,
    		String group, String dataId, String content) {
    	boolean isTxcRule = false;
		if (dataId.indexOf("com.taobao.txc.rules") != -1 && group.equals("TXC_GROUP")) {
			isTxcRule = true;
			if (dataId.equals("com.taobao.txc.rules.global")) {
				parseRules(groupRules, content);
			} else {
				parseRules(globalRules, content);
			}
		}

		return isTxcRule;
    }

    /**
     * Handles one poll result: a JSON array of objects with group, dataId, content and an optional
     * version. Unparsable or null input returns early without calling onPollFinished.
     */
    public void onConfigPoll(String configs)
    {
        JSONArray ja = null;
        
        try
        {
            ja = JSON.parseArray(configs);
            if (ja == null)
                return;
        }
        catch (Exception e)
        {
            log.logException("poll Json parse failed ", String.format("contents:%s", configs), e);
            return;
        }
        
    	// The rule maps collect every rule entry in this poll, changed or not, because
    	// notifyRuleChanges replaces the stored maps with them.
    	Map<String, String> groupRulesChanged = new HashMap<String, String>();
    	Map<String, String> globalRulesChanged = new HashMap<String, String>();
        // Read once so that the whole batch uses the same handler even if startCallback runs
        // meanwhile.
        CallbackHandler cb = this.callback;

        for (int i = 0; i < ja.size(); i++)
        {
        	JSONObject jo = ja.getJSONObject(i);
            if (jo == null)
                continue;

            String group = jo.getString("group");
            String dataId = jo.getString("dataId");
            String configItems = jo.getString("content");
            // Entries with empty content are skipped entirely: no cache, file, rule or callback
            // update.
            if (StringUtils.isEmpty(configItems)) {
            	continue;
            }
            
            configItems = StringUtils.trim(configItems);
            KeyItem ki = new KeyItem(group, dataId);
            String version = jo.getString("version");
            // A version is recorded only when present and replaces the earlier versioned item for
            // this key.
            if (!StringUtils.isEmpty(version)) {
            	ki.version = version;
            	versionItems.put(ki, ki);
            }
            // Rule parsing happens before the unchanged-content check so the rule maps stay
            // complete; a malformed rule set throws TxcException out of this method.
            boolean isTxcRule = applyRuleEntry(groupRulesChanged, globalRulesChanged, group, dataId, configItems);

            // The callback sees every non-empty entry, changed or not.
            if (cb != null) {
            	cb.onConfigReceived(group, dataId, configItems);
            } 
            
            // A key seen for the first time is cached and falls through as a change; a cached key
            // with identical content stops here.
            if (!contentCache.containsKey(ki)) {
            	synchronized(contentCache) {
            		if (!contentCache.containsKey(ki)) {
            			contentCache.put(ki, configItems);
            		}
            	}
            } else if (StringUtils.equals(contentCache.get(ki), configItems)) {
            	continue;
		    }

            // For an already cached key, the cache is updated only when the file write succeeds,
            // so a failed write makes the next poll treat the same content as changed again.
            boolean result = LocalConfigFiles.writeConfigFile(group, dataId, configItems);
            if (result)
            {
                contentCache.put(ki, configItems);
            }

        	log.info(String.format("received updated group:%s dataId:%s content:%s", group,dataId,configItems));
        	
            // Rule entries reach their listeners through notifyRuleChanges instead.
            if (isTxcRule) {
            	continue;
            }
            
            if (listeners.isEmpty())
                continue;

            // Matches on the group and dataId fields while iterating, then notifies under the
            // set's lock; a listener's exception is discarded so that the remaining listeners
            // still run.
            for (KeyItem key : listeners.keySet())
            {
                if (key != null && key.dataId.equals(dataId) && key.group.equals(group))
                {
                    Set<ConfigListener> keyListeners = listeners.get(key);
                    if (keyListeners != null) 
                    {
						synchronized (keyListeners) {
							for (ConfigListener listener : keyListeners) {
								try {
									listener.onConfigChange(configItems);
								} catch (Exception e) {
								}
							}
						}
                    }
                }
            }
        }
        
		// Rule changes are applied once per poll, after every entry has been read.
		if (!groupRulesChanged.isEmpty() || !globalRulesChanged.isEmpty()) {
			notifyRuleChanges(groupRulesChanged, globalRulesChanged);
		}
		
		// Signalled only after a poll that parsed successfully.
		if (cb != null) {
			cb.onPollFinished();
		}
    }

	/**
	 * Compares the new rule maps with the stored ones, notifies RuleListeners, then replaces each
	 * stored map whose new map is non-empty; an empty new map leaves the stored one as it was.
	 * Entries in globalRules take precedence over groupRules for the same rule name.
	 */
	private void notifyRuleChanges(Map<String, String> groupRulesChanged, Map<String, String> globalRulesChanged) {
        Set<String> notifiedRules = new HashSet<String>();
        Set<String> deletedGlobalRules = new HashSet<String>();
		if (!globalRulesChanged.isEmpty()) {
	        for (String rule : globalRulesChanged.keySet()) {
	        	String value = globalRulesChanged.get(rule);
	        	// Empty values and unchanged values notify nobody; && binds before ||, so a skip
	        	// for an unchanged value needs a stored entry equal to the new value.
	        	if (StringUtils.isEmpty(value) || globalRules.containsKey(rule) && globalRules.get(rule).equals(value)) {
	        		continue;
	        	}

	        	if (ruleListeners.containsKey(rule)) {
        			for (RuleListener l : ruleListeners.get(rule)) {
	            		try {
	            			l.onRuleChange(value);
	            		} catch(Exception ex) {	            			
	            		}
		        	}
	        	}

	        	// Already notified with the globalRules value, so the groupRules pass must not
	        	// notify again.
	        	if (groupRulesChanged.containsKey(rule)) {
	        		notifiedRules.add(rule);
	        	}
	        }
	        
	        // Names present before but missing now; e.g. old {a=1,b=2} and new {a=1} leave {b}.
	        deletedGlobalRules.addAll(globalRules.keySet());
	        deletedGlobalRules.removeAll(globalRulesChanged.keySet());
	        
	        globalRules.clear();
	        globalRules.putAll(globalRulesChanged);
		}

		
		
		if (!groupRulesChanged.isEmpty()) {
	        for (String rule : groupRulesChanged.keySet()) {
	        	// Rules still present in the replaced globalRules override the groupRules value,
	        	// so their listeners are not told.
	        	if (notifiedRules.contains(rule) || globalRules.containsKey(rule)) {
	        		continue;
	        	}
	        	
	        	String value = groupRulesChanged.get(rule);
	        	// An unchanged value is normally skipped, but if the rule just left globalRules
	        	// its listeners get this value again: with old globalRules {t=5} and groupRules
	        	// {t=3}, a poll that has t only in groupRules notifies 3.
	        	if (StringUtils.isEmpty(value) || groupRules.containsKey(rule) &&  groupRules.get(rule).equals(value) &&
	        				!deletedGlobalRules.contains(rule)) {
	        		continue;
	        	}

	        	if (ruleListeners.containsKey(rule)) {
        			for (RuleListener l : ruleListeners.get(rule)) {
	            		try {
	            			l.onRuleChange(value);
	            		} catch(Exception ex) {	            			
	            		}
		        	}
	        	}
	        }

	        groupRules.clear();
	        groupRules.putAll(groupRulesChanged);
		}
	}

	public String getConfig(String dataId, String group)
    {
        return getConfigWithTimeout(dataId, group, 0);
    }

    /**
     * Reads one entry with up to three attempts across servers, updates the cache and local file
     * when the content differs, and falls back to the local file when the request fails and
     * nothing is cached. The result comes from contentCache, except for empty arguments, empty
     * content or a 404, which return directly.
     */
    public String getConfigWithTimeout(String dataId, String group, long timeout)
    {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group))
            return null;
        
        KeyItem ki = new KeyItem(group,dataId);

        try
        {

        	// A shorter read timeout is used when a cached value exists to fall back on: 5000 ms
        	// instead of 30000 ms.
        	long readTimeout = 30000;
        	if (contentCache.containsKey(ki)) {
        		readTimeout = 5000;
        	}
        	
        	// Same retry scheme as postWithRetry: at most three attempts, and only one when a
        	// single URL is configured.
        	int retry = 2;
        	IOException ex = null;
        	
        	String content = null;
        	StringBuilder sb = new StringBuilder();
            while (true) {
            	// Rebuilt on each attempt because switchUrl may have changed the base URL.
            	sb.setLength(0);
            	sb.append(currentUrl()).append("/cs/api/config.co?");
            	sb.append("group=").append(URLEncoder.encode(group,"UTF-8"));
            	sb.append("&dataId=").append(URLEncoder.encode(dataId,"UTF-8"));
            	sb.append("&timeout=").append(0);
            	
            	try {
	            	content = HttpUtils.httpGet(sb.toString(), (int)readTimeout);
	            	content = StringUtils.trim(content);
	            	break;
            	} catch (IOException e) {
            		if (retry-- <= 0 || !switchUrl()) {
            			throw e;
            		}
            	}
            }
            
            if (!StringUtils.isEmpty(content)) {
            	
            	// The check is repeated under the cache lock so that two readers do not both write
            	// the file for the same new content.
            	if (!contentCache.containsKey(ki) || !StringUtils.equals(contentCache.get(ki), content)) {
	            	synchronized(contentCache) {
	            		if (!contentCache.containsKey(ki) || !StringUtils.equals(contentCache.get(ki), content)) {
			            	boolean result = LocalConfigFiles.writeConfigFile(group, dataId, content);
			            	// If the write fails, the cache keeps the old value, and that old
			            	// value is what this method returns.
			            	if (result) {
			            		contentCache.put(ki, content);
			        	    }
			    	    }
	            	}
            	}
            } else {
            	// Empty or null content is returned as is, leaving the cache and local file
            	// untouched.
            	log.info(String.format("dataid:%s,group:%s is empty", dataId,group));
            	return content;
            }
        }
        catch (TxcException biz)
        {
            // A missing entry returns null at once, skipping the cache lookup below.
            if (biz.getErrcode() == TxcErrCode.HttpDataNotExistError)
            {
                log.warn(String.format("http get return 404 dataId:%s,group:%s",dataId,group));
                return null;
            }
            else
            {
                log.logException(biz.getMessage(), String.format("GET dataId:%s group:%s",dataId,group), biz);
                
                // Falls back to the local file only when nothing is cached; an existing cached
                // value is kept and returned.
                if (!contentCache.containsKey(ki)) {
                	synchronized(contentCache) {
                		if (!contentCache.containsKey(ki)) {
                			String content = StringUtils.trim(LocalConfigFiles.readConfigFile(group, dataId));
                			log.info(String.format("GET loadCache dataId:%s group:%s value:%s",dataId,group,content));
                			if (!StringUtils.isEmpty(content)) {
                				contentCache.put(ki, content);
                			}
                		}
                	}
                }
            }
        }
        catch (Exception e)
        {
            log.logException(TxcErrCode.HttpAccessError.errMessage, String.format("GET dataId:%s group:%s",dataId,group), e);
           
            // Same local file fallback for any other failure, including an IOException after the
            // last retry.
            if (!contentCache.containsKey(ki)) {
            	synchronized(contentCache) {
            		if (!contentCache.containsKey(ki)) {
            			String content = StringUtils.trim(LocalConfigFiles.readConfigFile(group, dataId));
            			log.info(String.format("GET loadCache dataId:%s group:%s value:%s",dataId,group,content));
            			if (!StringUtils.isEmpty(content)) {
            				contentCache.put(ki, content);
            			}
            		}
            	}
            }
        } finally {
        	// short random pause after every request
        	int delay = random.nextInt(100);
        	// The pause lasts 100 to 199 ms and, because it sits in finally, it also precedes the
        	// early returns above.
        	try {
        		Thread.sleep(100 + delay);
        	} catch (InterruptedException ie) {
        	}
        }
        
        // Successful reads, unchanged reads and failures with a fallback all end here and return
        // the cached value, which may be null.
        String content = contentCache.get(ki);
        log.info(String.format("dataid:%s,group:%s,result:%s", dataId,group,content));
        return content;
    }
    
    /**
     * Registers only the first listener for a key: once the key exists in listeners, even with an
     * empty set left by removeListener or registerRuleListener, the call is logged as a duplicate
     * and ignored. An empty dataId or group, or a null listener, is ignored.
     */
    public void addListener(String dataId, String group, ConfigListener listener)
    {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group))
            return;

        if (listener == null)
            return;
        
        KeyItem ki = new KeyItem(group, dataId);
        if (!listeners.containsKey(ki))
        {
        	synchronized(listeners) {
        		if (!listeners.containsKey(ki)) {
        			listeners.put(ki, new HashSet<ConfigListener>());
        		}
        	}
        	
            Set<ConfigListener> list = listeners.get(ki);
            if (list != null)
            {
            	synchronized(list) {
            		list.add(listener);
            	}
                if (log.isDebugEnabled())
                    log.debug("add listener {} for dataId:{}, group:{}", listener,dataId,group);
            }
        }
        else
        {
            log.info(String.format("ignore duplicated dataId:%s group:%s addListener",dataId,group));
        }
        
        return;
    }

    /**
     * Removes the listener from its key's set but keeps the key, so a later addListener for the
     * same key is ignored.
     */
    public void removeListener(String dataId, String group, ConfigListener listener)
    {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group))
            return;

        if (listener == null)
            return;
        
        KeyItem ki = new KeyItem(group, dataId);
        if (listeners.containsKey(ki))
        {
        	Set<ConfigListener> list = null;
        	synchronized(listeners) {
        		if (listeners.containsKey(ki)) {
        			list = listeners.get(ki);
        		}
        	}

        	if (list == null) {
        		return;
        	}
        	
        	if (list.contains(listener)) 
        	{
        		synchronized(list) {
        			if (list.contains(listener)) {
        				list.remove(listener);
        			}
        		}
        	}
        }
        
        return;
    }
    
	/**
	 * Ensures a listeners entry for the rule dataId in the given group, then, for a non-null
	 * listener, adds it to the set for ruleName in the given map. resolveRule passes null for both
	 * the listener and the map, so only the first step runs.
	 */
	private void registerRuleListener(String ruleName, String dataId, String group, RuleListener listener, 
			ConcurrentHashMap<String, Set<RuleListener>> ruleListeners) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return;
        }
        
        KeyItem ki = new KeyItem(group, dataId);
        if (!listeners.containsKey(ki))
        {
        	synchronized(listeners) {
        		if (!listeners.containsKey(ki)) {
        			listeners.put(ki, new HashSet<ConfigListener>());
        		}
        	}
        }
        
        if (listener != null) {
        	if (!ruleListeners.containsKey(ruleName)) {
        		synchronized(ruleListeners) {
        			if (!ruleListeners.containsKey(ruleName)) {
        				ruleListeners.put(ruleName, new HashSet<RuleListener>());
        			}
        		}
        	}
        	
        	Set<RuleListener> list = ruleListeners.get(ruleName);
        	synchronized(list) {
        		list.add(listener);
        	}
        	if (log.isDebugEnabled())
        		log.debug("add rule listener {} for dataId:{}, rule {}", listener,dataId,ruleName);
        }        
	}

    /**
     * Publishes without credentials, so no CS-* headers are sent.
     */
    public boolean putConfig(String dataId, String group, String content)
    {
    	return doPut(dataId, group, content, null);
    }
    
    
    /**
     * Refuses a null credential and returns false after logging, without sending any request.
     */
    public boolean putConfigSecure(String dataId, String group, String content, AccessCredential accessCredential)
    {
    	if (accessCredential == null) {
    		log.error(TxcErrCode.ConfigSecurityError.errCode, String.format(
    				"putSingle without security dataId:%s group:%s content:%s", dataId, group, content));
    		return false;
    	} else {
    		return doPut(dataId, group, content, accessCredential);
    	}
    }

	/**
	 * Posts group, dataId and content as a JSON body, adding a CS-* header for each non-null
	 * credential field. Returns true once a post succeeds, whatever the response body holds, and
	 * false for empty arguments or for any exception after the retries.
	 */
	private boolean doPut(String dataId, String group, String content, AccessCredential accessCredential) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(content))
            return false;
        
        StringBuilder sb = new StringBuilder();
        try {
            Map<String,String> params = new HashMap<String, String>();
            params.put("group", group);
            params.put("dataId", dataId);
            params.put("content", content);
            
            Map<String, String> headers = null;
            if (accessCredential != null) {
            	headers = new HashMap<String, String>();
            	if (accessCredential.getAccessKey() != null) {
            		headers.put("CS-AK", accessCredential.getAccessKey());
            	}
            	if (accessCredential.getAppName() != null) {
            		headers.put("CS-AppName", accessCredential.getAppName());
            	}
            	if (accessCredential.getVgroup() != null) {
            		headers.put("CS-Vgroup", accessCredential.getVgroup());
            	}
            	if (accessCredential.getDigest() != null) {
            		headers.put("CS-Digest", accessCredential.getDigest());
            	}
            }

            String response = postWithRetry("/cs/api/putSingle.json", headers, JSON.toJSONString(params));
            log.info(String.format("POST update dataId%s group:%s", dataId,group));
            return true;
        } catch (Exception e) {
            log.logException(TxcErrCode.HttpAccessError.errMessage, String.format("POST update dataId:%s group:%s", dataId,group), e);
            return false;
        }
        
	}
	
	/**
	 * Looks up the rule named configNames for the group given in string; a non-empty system
	 * property of that name wins over console rules.
	 */
	public String getRule(String string, String configNames)
	{
		String rule = System.getProperty(configNames);
		if (StringUtils.isNotEmpty(rule)) {
			return rule;
		}
		return resolveRule(string, configNames, globalRules, groupRules, "com.taobao.txc.rules.");
	}

	/**
	 * Loads the global value first, then, for a specific group, loads that group's rule set if
	 * globalRules lacks the name. A non-empty globalRules value wins, otherwise the global value
	 * is returned: global a=1 with group a=2 gives 2, and if the group lacks a it holds the
	 * placeholder, so the result is 1.
	 */
	private String resolveRule(String string, String configNames, ConcurrentHashMap<String, String> globalRules,
			ConcurrentHashMap<String, String> groupRules, String prefix) 
	{
		String globalValue = loadRule("global", configNames, null, globalRules, groupRules, prefix, null);
		if (StringUtils.isNotEmpty(string) && !string.equals("global")) {
			if (!globalRules.keySet().contains(configNames)) {
        		synchronized(globalRules) {
        			if (!globalRules.keySet().contains(configNames)) {
        				loadRule(string, configNames, null, globalRules, groupRules, prefix, null);
        			}
            	}
			}			
		}
		
		if (globalRules.containsKey(configNames)) {
			String groupValue = globalRules.get(configNames);
			if (!StringUtils.isEmpty(groupValue)) {
				return groupValue;
			}
		}
		
		return globalValue;
	}

	/**
	 * Delivers the current value of a rule to the listener at once. A system property is delivered
	 * without registering anything; otherwise the listener is registered only for a specific
	 * group, never for the global set, and it receives the group value when non-empty, else the
	 * global value, which may be the empty placeholder.
	 */
	public void watchRule(String ruleName, String string, RuleListener ruleListener)
	{
		String rule = System.getProperty(ruleName);
		if (StringUtils.isNotEmpty(rule)) {
			ruleListener.onRuleChange(rule);
			return;
		}
		
		String defaultValue = loadRuleValue("global", ruleName, null);
		String value = null;
		if (!StringUtils.isEmpty(string) && !string.equals("global")) {
			value = loadRuleValue(string, ruleName, ruleListener);
		}

		if (!StringUtils.isEmpty(value)) {
			ruleListener.onRuleChange(value);
		} else if (defaultValue != null) {
			ruleListener.onRuleChange(defaultValue);
		}
	}
	
	/**
	 * Passes the instance maps, the rules prefix and ruleListeners, unlike resolveRule, which
	 * passes null listeners.
	 */
	private String loadRuleValue(String group, String ruleName, RuleListener listener) 
	{
		return loadRule(group, ruleName, listener, globalRules, groupRules, "com.taobao.txc.rules.", ruleListeners);
	}
	
	/**
	 * Returns the stored value of ruleName for the group, fetching the group's whole rule set from
	 * dataId prefix+group in TXC_GROUP when the target map is empty. Group "global" reads
	 * groupRules and any other group reads globalRules. Any exception is swallowed and the value
	 * found so far, usually null, is returned.
	 */
	private String loadRule(String group, String ruleName, RuleListener listener, 
			ConcurrentHashMap<String, String> globalRules, 
			ConcurrentHashMap<String, String> groupRules, String prefix,
			ConcurrentHashMap<String, Set<RuleListener>> ruleListeners) 
	{
		String defaultValue = null;
		if (StringUtils.isEmpty(group) || StringUtils.isEmpty(ruleName)) {
			return defaultValue;
		}

		String dataId = prefix + group;
		try {
			ConcurrentHashMap<String, String> rules = null;
			if (group.equals("global")) {
				rules = groupRules;
			} else {
				rules = globalRules;
			}
			
			if (rules.containsKey(ruleName)) {
				defaultValue = rules.get(ruleName);
			} else {
				// first access: load the whole rule set of this group from the console
				if (rules.isEmpty()) {
            		synchronized(rules) {
            			if (rules.isEmpty()) {
            				String rulesContent = getConfig(dataId, "TXC_GROUP");
            				// Parsed into a local map first, so a malformed set throws before
            				// anything reaches the shared map.
            				HashMap<String, String> loadedRules = new HashMap<String, String>();
            				parseRules(loadedRules, rulesContent);
            				rules.putAll(loadedRules);
            			}
                	}
				}

				// Only an empty map triggers a fetch, so once the map holds any entry, a missing
				// rule gets the placeholder without contacting the console.
				if (!rules.containsKey(ruleName)) {
    				synchronized(rules) {
    					if (!rules.containsKey(ruleName)) {
    						rules.put(ruleName, EMPTY_VALUE);
    					}
                	}
				}				
			}

			if (defaultValue == null) {
				defaultValue = rules.get(ruleName);
			}
			
			// Runs even when the rule came from the map, so each call with a listener adds it
			// again; the set ignores an equal listener.
			registerRuleListener(ruleName, dataId, "TXC_GROUP", listener, ruleListeners);
		} catch (Exception ex) {
			
		}
		
		return defaultValue;
	}
	
}
