/*
 * Spring auto-proxy creator that scans each bean's public methods for the TxcTransaction
 * annotation and, when any are found, advises the bean with a TransactionInterceptor built for
 * exactly those methods. A plain bean is proxied through the superclass; an existing AOP proxy
 * gets the advisor inserted at the front of its chain, its advised configuration reached by
 * reflection. The signature keys of all annotated methods collect in a static set that is passed
 * to the client on start. A context refresh event starts the client unless the scanner was
 * disabled at construction, and the disabled flag also stops any method being collected. The
 * interceptor field is set per bean and read back through getAdvicesAndAdvisorsForBean, so it must
 * be assigned before proxy creation.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClientStarter;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConsoleConfig;
import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.common.config.TxcConfig;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.proxy.TxcAutoProxyCreator;
import com.taobao.txc.common.util.support.TxcUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.aop.Advisor;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class TxcTransactionScaner extends TxcAutoProxyCreator {
    private static final LoggerWrap log = LoggerInit.logger;

    /**
     * Static, so shared by every scanner in the JVM: the object returned for a bean name is not
     * examined again. Another instance under the same name (a prototype, another context) is.
     */
    private final static Map<String, Object> wrappedBeans = new HashMap<String, Object>();

    /**
     * Replaced for every bean with annotated methods; proxy creation for that bean reads it, and
     * the static lock around both steps keeps another bean's interceptor from being picked up.
     */
    private TransactionInterceptor interceptor;

    private String txcAppName = null;

    private String txcServerGroup = null;

    /**
     * Stays -1 only with the no-arg constructor; constructors without a mode argument pass 1.
     */
    private int mode = -1;

    private String accessKey;

    private String secretKey;

    /**
     * Static and only ever added to, so it holds the keys from every scanner and every bean
     * scanned so far when the client starts.
     */
    private static final Set<String> clientMethodKeys = new HashSet<String>();

    /**
     * Set once in a constructor; when true, no method is collected, no bean is advised and the
     * client is never started.
     */
    private boolean disabled = false;

    /**
     * App name and server group come only from system properties here; if either is empty and txc
     * is enabled, the first refresh event throws from initTxcClient.
     */
    public TxcTransactionScaner() {
        super();
        this.setOrder(2);
        this.setProxyTargetClass(true);
        this.txcAppName = System.getProperty("txc.appname");
        this.txcServerGroup = System.getProperty("txc.servergroup");
        try {
            if (TxcConfig.defaultConfig == null) {
                DiamondConfig.setConsoleConfigEnabled(true);
            }
            disabled = DiamondConfig.getInstance().isDisabled(System.getProperty("txc.servergroup") == null ? this.txcServerGroup : System.getProperty("txc.servergroup"));
            log.info((disabled ? "disable" : "enable") + " txc.");
        } catch (Exception e) {
            // on failure txc stays enabled
        }
        log.info("txc trasaction scaner initing.... use default client");
    }

    public TxcTransactionScaner(String txcAppName) {
        this(txcAppName, 1);
    }

    public TxcTransactionScaner(String txcAppName, int mode) {
        this(txcAppName, txcAppName, mode);
    }

    public TxcTransactionScaner(String txcAppName, String txcServerGroup) {
        this(txcAppName, txcServerGroup, 1);
    }

    public TxcTransactionScaner(String txcAppName, String txcServerGroup, int mode) {
        this(txcAppName, txcServerGroup, mode, null);
    }

    /**
     * A non-empty url sets up a console config and enables it; otherwise console config is enabled
     * only when there is no default config.
     */
    public TxcTransactionScaner(String txcAppName, String txcServerGroup, int mode, String url) {
        super();
        this.setOrder(2);
        this.setProxyTargetClass(true);
        try {
            if (!StringUtils.isEmpty(url)) {
                new ConsoleConfig(url);
                DiamondConfig.setConsoleConfigEnabled(true);
            } else {
                if (TxcConfig.defaultConfig == null) {
                    DiamondConfig.setConsoleConfigEnabled(true);
                }
            }

            // The txc.servergroup system property, when set, overrides the argument for this check
            // only; the field still receives the argument.
            disabled = DiamondConfig.getInstance().isDisabled(System.getProperty("txc.servergroup") == null ? txcServerGroup : System.getProperty("txc.servergroup"));
            log.info((disabled ? "disable" : "enable") + " txc.");
        } catch (Exception e) {
            // on failure txc stays enabled
        }
        this.txcAppName = txcAppName;
        this.txcServerGroup = txcServerGroup;
        this.mode = mode;
        log.info("txc trasaction scaner initing...." + String.format("txcAppName:%s,txcServerGroup:%s,mode:%d", txcAppName, this.txcServerGroup, mode));
    }

    public TxcTransactionScaner(String txcAppName, String txcServerGroup, int mode, int dataSourceMonitorType) {
        this(txcAppName, txcServerGroup, mode);
    }


    /**
     * Both names must be non-empty; the access and secret keys must be set before this runs, since
     * they are passed as they are at that moment.
     */
    private void initTxcClient() {
        if (!StringUtils.isEmpty(txcAppName) && !StringUtils.isEmpty(txcServerGroup)) {
            TxcClientStarter.start(txcAppName, txcServerGroup, mode, clientMethodKeys, accessKey, secretKey, 0);
        } else {
            throw new TxcException("txcAppName or txcServerGroup is null", TxcErrCode.InitTxcClientError);
        }
    }

    @Override
    protected Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
        try {
            synchronized (wrappedBeans) {
                if (wrappedBeans.get(beanName) == bean) {
                    return bean;
                }
                // Recorded before scanning, so a bean with no annotated methods is also skipped
                // next time.
                wrappedBeans.put(beanName, bean);
                // Unwraps nested proxies to the innermost target; getMethods covers only public
                // methods, inherited ones included.
                Class<?> targetClass = resolveTargetClass(bean);
                final Method[] methods = targetClass.getMethods();
                final List<MethodDesc> txcMethodInfos = new LinkedList<MethodDesc>();

                for (Method method : methods) {
                    TxcTransaction transactional = method.getAnnotation(TxcTransaction.class);
                    // Any method whose annotation is found when disabled is true is dropped, so a
                    // disabled scanner leaves every bean untouched.
                    if (transactional != null && !disabled) {
                        txcMethodInfos.add(createMethodInfo(transactional, method));
                        clientMethodKeys.add(TxcUtils.getMethodKey(method));
                    }
                }

                if (txcMethodInfos.size() == 0) {
                    return bean;
                }

                interceptor = new TransactionInterceptor(txcMethodInfos);

                // A non-proxy goes through the superclass, which asks getAdvicesAndAdvisorsForBean
                // and so receives the interceptor just built.
                if (!AopUtils.isAopProxy(bean)) {
                    bean = super.wrapIfNecessary(bean, beanName, cacheKey);
                } else {
                    AdvisedSupport advised = getAdvised(bean);
                    Advisor[] advisor = buildAdvisors(beanName, getAdvicesAndAdvisorsForBean(null, null, null));
                    for (Advisor av : advisor) {
                        // Index 0 puts the txc advisor ahead of the advisors the proxy already
                        // had.
                        advised.addAdvisor(0, av);
                    }
                }
                // Stores the returned object (possibly the new proxy), so when the container
                // passes that proxy back under the same name it returns unchanged.
                wrappedBeans.put(beanName, bean);
            }
            return bean;
        } catch (Exception e) {
            // Checked exceptions from target resolution or reflection surface unchecked to the
            // container.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the annotation again from the method; the descriptor pairs it with that Method.
     */
    private MethodDesc createMethodInfo(Object bean, Method method) {
        TxcTransaction transactional = method.getAnnotation(TxcTransaction.class);
        return new MethodDesc(transactional, method);
    }

    private Class<?> resolveTargetClass(Object object) throws Exception {
        if (AopUtils.isAopProxy(object)) {
            // Recurses through the target source until a non-proxy object is reached.
            return resolveTargetClass(getAdvised(object).getTargetSource().getTarget());
        }
        return object.getClass();
    }

    // reads the AdvisedSupport behind a JDK or CGLIB proxy
    private AdvisedSupport getAdvised(Object bean) {
        try {
            Field h;
            // A JDK proxy class extends java.lang.reflect.Proxy, which holds the handler in field
            // h; a CGLIB class holds its first callback in CGLIB$CALLBACK_0. The handler's own
            // field named advised is then read.
            if (AopUtils.isJdkDynamicProxy(bean)) {
                h = bean.getClass().getSuperclass().getDeclaredField("h");
            } else {
                h = bean.getClass().getDeclaredField("CGLIB$CALLBACK_0");
            }
            h.setAccessible(true);
            Object dynamicAdvisedInterceptor = h.get(bean);
            Field advised = dynamicAdvisedInterceptor.getClass().getDeclaredField("advised");
            advised.setAccessible(true);
            return (AdvisedSupport) advised.get(dynamicAdvisedInterceptor);
        } catch (Throwable e) {
            // The original throwable escapes as is, not wrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class beanClass, String beanName, TargetSource customTargetSource) {
        return new Object[] {interceptor};
    }

    /**
     * Every ContextRefreshedEvent, root or child, starts the client when enabled, so each refresh
     * calls start again.
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (event != null && event instanceof ContextRefreshedEvent) {
            ContextRefreshedEvent cevent = (ContextRefreshedEvent)event;
            if (cevent.getApplicationContext().getParent() != null) {
                log.info(event + " TxcTransactionScaner init, not root context");
            } else {
                log.info(event + " TxcTransactionScaner init, root context");
			}

            if (!disabled) {
                initTxcClient();
            }
        }
	}

    /**
     * Only stored; used when initTxcClient runs on a refresh event.
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The caller's T is inferred as RuntimeException, so a checked throwable passes unchecked;
        // the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
