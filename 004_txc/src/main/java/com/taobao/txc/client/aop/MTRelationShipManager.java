/*
 * Collects the beans behind a list of MT service interfaces and hands them to the
 * MtResourceManager once the Spring context refreshes. The configured bean names are read as
 * interface class names. For each bean, wrapIfNecessary keeps the bean in a field, and the
 * superclass then calls isMatch, which records the bean under each name whose class it implements.
 * A MtResourceManager bean is kept and returned unproxied. On ContextRefreshedEvent, if every name
 * was matched, the map is passed to the manager and the manager is initialized; otherwise an
 * exception is thrown.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class MTRelationShipManager extends BeanNameAutoProxyCreator implements ApplicationListener {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Keyed by interface name; when several beans implement one interface, the last one tested is
     * kept.
     */
    private HashMap<String, Object> mtServiceMap = new HashMap<String, Object>();
    private MtResourceManager mtResourceManager = null;
    private String[] beanNames = new String[0];
    /**
     * The bean being processed, written in wrapIfNecessary and read by isMatch during the
     * superclass call; the synchronized method keeps the two in step.
     */
    private Object bean;

    /**
     * The names are kept here as well so that the refresh handler can check that each one was
     * matched.
     */
    public void setBeanNames(String[] beanNames) {
        this.beanNames = beanNames;
        super.setBeanNames(beanNames);
    }

    @Override
    protected synchronized Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
        if (bean instanceof MtResourceManager) {
            this.mtResourceManager = (MtResourceManager)bean;
            return bean;
        }

        //theory singleton
        this.bean = bean;
        return super.wrapIfNecessary(bean, beanName, cacheKey);
    }

    @Override
    protected boolean isMatch(String beanName, String mappedName) {
        // beanName is not used; a bean matches when it is an instance of the class named by
        // mappedName, and a name that does not load as a class never matches.
        boolean matchResult = false;

        //存在性匹配
        try {
            Class<?> interfaceClass = ClassUtils.getClass(mappedName);
            if (interfaceClass.isInstance(bean)) {
                mtServiceMap.put(mappedName, bean);
                matchResult = true;
            } else
                matchResult = false;
        } catch (ClassNotFoundException e) {
            matchResult = false;
        }
        if (logger.isDebugEnabled())
            logger.debug("test beanName:" + beanName + " mappedName:" + mappedName + " result:" + matchResult);
        return matchResult;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event != null && event instanceof ContextRefreshedEvent) {
            if (((ContextRefreshedEvent)event).getApplicationContext().getParent() != null)
                logger.info(event + " MTRelationShipManager init, not root context");
            else
                logger.info(event + " MTRelationShipManager init, root context");

            logger.info(event + " MTRelationShipManager init finished!");

            //makesure txcResouceManager  had been inited
            if (mtResourceManager == null)
                mtResourceManager = MtResourceManager.getTxcResourceManager();

            // With two configured names that both matched, the map size is 2 and equals the array
            // length, so init runs. If the names repeat, the map is smaller than the array yet no
            // name is missing, so neither init nor an exception happens.
            if (mtResourceManager != null && mtServiceMap.size() == beanNames.length) {
                mtResourceManager.setMtServices(mtServiceMap);
                try {
                    mtResourceManager.init();
                } catch (Throwable e) {
                    // Any failure in init is rethrown wrapped as a TxcException with the MT init
                    // error code.
                    throw TxcException.nestedException(
                        new TxcException(e, "unexpected error", TxcErrCode.MTResourceManagerInitError));
                }
            } else {
                if (mtResourceManager == null) {
                    throw TxcException.nestedException(
                        new TxcException("MtResourceManager not be found!", TxcErrCode.MTResourceManagerNotDefined));
                }
                for (String bn : beanNames) {
                    if (!mtServiceMap.containsKey(bn))
                        throw TxcException.nestedException(new TxcException(
                            String.format("The instance of %s not be found!", bn), TxcErrCode.InstanceNotFoundInSpringContext));
                }
            }
        }
    }
}
