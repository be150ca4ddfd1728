/*
 * Scans Spring beans for public methods annotated with TxcTransaction, adds a
 * TransactionTxcInterceptor to each bean that has any, and records those methods. For a plain
 * bean, the superclass builds a proxy, taking the interceptor from getAdvicesAndAdvisorsForBean.
 * For a bean that is already an AOP proxy, its AdvisedSupport is read by reflection and the
 * advisors are put at the front. proxyedBeans and txcAnnoMethods are static, so all scanner
 * instances share them. On context refresh the shared TxcClient is created with the recorded
 * methods, unless the config reported txc as disabled when the scanner was built.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConsoleConfig;
import com.taobao.txc.common.config.DiamondUtil;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.spring.CommonScanner;
import com.taobao.txc.common.util.string.TxcString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.aop.Advisor;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 分布式事务注解scaner
 */
public class TxcTransactionScaner extends CommonScanner {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Static, so the object returned for a bean name is not handled again by another scanner
     * instance. Holds that object per bean name.
     */
    private static final Map<String, Object> proxyedBeans = new HashMap<String, Object>();
    /**
     * Replaced for each bean just before the superclass reads it through
     * getAdvicesAndAdvisorsForBean. The lock on the static proxyedBeans map keeps that write and
     * read together across threads and scanner instances.
     */
    private TransactionTxcInterceptor interceptor;
    private String txcAppName = null;
    private String txcServerGroup = null;
    /**
     * The default constructor leaves -1, whose bits are all set. So 4 & -1 is nonzero, giving the
     * participant role, and both the AT and the MT parts start.
     */
    private int mode = -1;
    private String accessKey;
    private String secretKey;
    /**
     * Passed to TxcClient as its instance set; only the first client creation uses it.
     */
    private static final Set<String> txcAnnoMethods = new HashSet<String>();
    //analyze this instance isEnable for online txc
    private boolean disableTxc = false;

    /**
     * The default client: app name and server group come from the txc.appname and
     * txc.servergroup properties, so InitTxcClient throws unless they are set or txc is disabled.
     */
    public TxcTransactionScaner() {
        // Order 2 places this processor among other ordered ones, and proxyTargetClass makes the
        // proxies it creates subclass the bean class.
        setOrder(2);
        setProxyTargetClass(true);
        txcAppName = System.getProperty("txc.appname");
        txcServerGroup = System.getProperty("txc.servergroup");

        try {
            // 判断txc是否disable
            if (DiamondUtil.DEFAULT == null)
                TxcConfigHolder.setConsoleConfig(true);
            // If the config lookup throws, the error is ignored and disableTxc stays false, so txc
            // stays enabled.
            disableTxc = TxcConfigHolder.getInstance().isTxcDisable(
                System.getProperty("txc.servergroup") == null ? txcServerGroup : System.getProperty("txc.servergroup"));
            logger.info((this.disableTxc ? "disable" : "enable") + " txc.");
        } catch (Exception e) {
            //ingore error
        }
        logger.info("txc trasaction scaner initing.... use default client");
    }

    public TxcTransactionScaner(String vgroup) {
        this(vgroup, 1);
    }

    public TxcTransactionScaner(String vgroup, int mode) {
        this(vgroup, vgroup, mode);
    }

    public TxcTransactionScaner(String txcAppName, String vgroup) {
        this(txcAppName, vgroup, 1);
    }

    public TxcTransactionScaner(String txcAppName, String vgroup, int mode) {
        this(txcAppName, vgroup, mode, null);
    }

    /**
     * A non-empty url creates a ConsoleConfig and selects console config. For the disable check,
     * the txc.servergroup property takes precedence over vgroup.
     */
    public TxcTransactionScaner(String txcAppName, String vgroup, int mode, String url) {
        setOrder(2);
        setProxyTargetClass(true);

        try {
            // 判断txc是否disable
            if (!StringUtils.isEmpty(url)) {
                new ConsoleConfig(url);
                TxcConfigHolder.setConsoleConfig(true);
            } else {
                if (DiamondUtil.DEFAULT == null)
                    TxcConfigHolder.setConsoleConfig(true);
            }
            disableTxc = TxcConfigHolder.getInstance().isTxcDisable(
                System.getProperty("txc.servergroup") == null ? vgroup : System.getProperty("txc.servergroup"));
            logger.info((this.disableTxc ? "disable" : "enable") + " txc.");
        } catch (Exception e) {
            //ingore error
        }

        this.txcAppName = txcAppName;
        this.txcServerGroup = vgroup;
        this.mode = mode;

        logger.info("txc trasaction scaner initing...." + String.format("txcAppName:%s,txcServerGroup:%s,mode:%d", txcAppName, txcServerGroup, mode));
    }

    /**
     * isolation is not used.
     */
    public TxcTransactionScaner(String txcAppName, String txcServerGroup, int mode, int isolation) {
        this(txcAppName, txcServerGroup, mode);
    }

    /**
     * Both names must be non-empty. The keys and collected methods reach TxcClient only if no
     * client exists yet.
     */
    private void InitTxcClient() {
        if (StringUtils.isEmpty(txcAppName) || StringUtils.isEmpty(txcServerGroup)) {
            throw new TxcException("txcAppName or txcServerGroup is null", TxcErrCode.InitTxcClientError);
        }

        TxcClient.getInstance(txcAppName, txcServerGroup, mode, txcAnnoMethods, this.accessKey, this.secretKey, 0);
    }

    @Override
    protected Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
        try {
            synchronized (proxyedBeans) {
                // The object returned before for this bean name is returned unchanged, even if its
                // first pass found no annotated methods. Another instance under the same name (a
                // prototype, another context) is handled again.
                if (proxyedBeans.get(beanName) == bean) {
                    return bean;
                }
                // Recorded before the scan so that the bean is known even when it has no annotated
                // methods.
                proxyedBeans.put(beanName, bean);

                // Proxies are unwrapped to the real target class, so the scan sees that class's
                // methods and their annotations.
                Class<?> serviceInterface = findTargetClass(bean);

                //查找所有@TxcTransaction
                Method[] methods = serviceInterface.getMethods();

                LinkedList<MethodDesc> methodDescList = new LinkedList<MethodDesc>();

                for (Method method : methods) {
                    TxcTransaction anno = method.getAnnotation(TxcTransaction.class);
                    // When txc is disabled, nothing is collected and every bean is returned
                    // unchanged.
                    if (anno != null && !this.disableTxc) {
                        methodDescList.add(makeMethodDesc(anno, method));
                        txcAnnoMethods.add(TxcString.makeTxcAnnoMethodStr(method));
                    }
                }
                if (methodDescList.size() == 0)
                    return bean;

                // A new interceptor is built for each bean that has annotated methods, holding
                // only that bean's methods.
                interceptor = new TransactionTxcInterceptor(methodDescList);

                if (!AopUtils.isAopProxy(bean)) {
                    // The superclass builds the proxy and takes its advice from
                    // getAdvicesAndAdvisorsForBean, which returns the interceptor set just above.
                    bean = super.wrapIfNecessary(bean, beanName, cacheKey);
                } else {
                    AdvisedSupport advised = getAdvisedSupport(bean);
                    Advisor[] advisor = buildAdvisors(beanName, getAdvicesAndAdvisorsForBean(null, null, null));
                    for (Advisor avr : advisor) {
                        // Each advisor is inserted at index 0, so this interceptor runs before the
                        // proxy's existing advice; several advisors would end up in reverse order.
                        advised.addAdvisor(0, avr);
                    }
                }
                // The proxy is stored, so that handing the proxy back later for this name returns
                // it at the identity check above.
                proxyedBeans.put(beanName, bean);
                return bean;
            }

        } catch (Exception e) {
            // Reflection and proxy failures all reach the container as RuntimeException.
            throw new RuntimeException(e);
        }

    }

    /**
     * The annotation is read again from the method.
     */
    private MethodDesc makeMethodDesc(Object bean, Method m) {
        TxcTransaction anno = m.getAnnotation(TxcTransaction.class);
        return new MethodDesc(anno, m);
    }

    /**
     * Recurses through nested proxies by asking each proxy's target source for its target, until
     * it reaches a non-proxy object.
     */
    private Class<?> findTargetClass(Object proxy) throws Exception {
        if (AopUtils.isAopProxy(proxy)) {
            AdvisedSupport advised = getAdvisedSupport(proxy);
            Object target = advised.getTargetSource().getTarget();
            return findTargetClass(target);
        } else {
            return proxy.getClass();
        }
    }

    /**
     * For a JDK proxy the handler is in the h field declared on its superclass, and for a CGLIB
     * proxy it is in the CGLIB$CALLBACK_0 field. The handler's advised field then holds the
     * AdvisedSupport, so this depends on those field names inside Spring and CGLIB.
     */
    private AdvisedSupport getAdvisedSupport(Object proxy) throws Exception {
        Field h;
        if (AopUtils.isJdkDynamicProxy(proxy)) {
            h = proxy.getClass().getSuperclass().getDeclaredField("h");
        } else {
            h = proxy.getClass().getDeclaredField("CGLIB$CALLBACK_0");
        }
        h.setAccessible(true);
        Object dynamicAdvisedInterceptor = h.get(proxy);

        Field advised = dynamicAdvisedInterceptor.getClass().getDeclaredField("advised");

        advised.setAccessible(true);

        return (AdvisedSupport)advised.get(dynamicAdvisedInterceptor);
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class beanClass, String beanName, TargetSource customTargetSource)
            throws BeansException {
        // The arguments are ignored; the interceptor prepared for the current bean is returned.
        return new Object[] {interceptor};
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event != null && event instanceof ContextRefreshedEvent) {
            if (((ContextRefreshedEvent)event).getApplicationContext().getParent() != null)
                logger.info(event + " TxcTransactionScaner init, not root context");
            else
                logger.info(event + " TxcTransactionScaner init, root context");

            // Runs on every refresh, but after the first one TxcClient.getInstance returns the
            // existing client.
            if (!disableTxc)
                InitTxcClient();
        }
    }

    /**
     * The keys must be set before the context refresh for them to reach TxcClient.
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

}
