/*
 * Works as a Spring auto-proxy creator whose bean-name list actually holds class names. As each
 * bean is post-processed it is held in currentBean, and the inherited matching calls isMatch,
 * which records matching instances under their class name. An MtResourceManager bean is captured
 * and returned unproxied. On the context-ready event, the recorded instances are checked against
 * the configured names and passed to the resource manager, which then registers its branches.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.event.TxcEventFilter;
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

/**
 * Collects the bean instances matching the configured class names and hands them
 * to the MtResourceManager once the application context is ready.
 */
public class MTRelationShipManager extends BeanNameAutoProxyCreator implements ApplicationListener {

	private static final LoggerWrap logger = LoggerInit.logger;

	private HashMap<String, Object> beanInstances = new HashMap<String, Object>();

	private MtResourceManager resourceManager = null;

	private String[] beanNames = new String[0];

	public MTRelationShipManager() {
		// Order 1 places this post-processor among Spring's ordered ones; lower values run
		// earlier.
		setOrder(1);
		logger.info("MTRelationShipManager construct init order=1");
	}

	public void setBeanNames(String[] beanNames) {
		// The local copy is kept because onApplicationEvent compares its length with the collected
		// instances and looks up each name.
		this.beanNames = beanNames;
		super.setBeanNames(beanNames);
	}

	/**
	 * Bean being post-processed right now, read by isMatch, which receives only names;
	 * wrapIfNecessary is synchronized so the value stays paired with its bean.
	 */
	private Object currentBean;

	@Override
	protected synchronized Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
		if (bean instanceof MtResourceManager) {
			resourceManager = (MtResourceManager) bean;
			return bean;
		}

		currentBean = bean;
		return super.wrapIfNecessary(bean, beanName, cacheKey);
	}

	protected boolean isMatch(String beanName, String mappedName) {
		boolean result = false;
		try {
			// A mapped name that cannot be loaded as a class falls to the empty catch and counts
			// as no match.
			Class<?> mappedClass = ClassUtils.getClass(mappedName);
			if (mappedClass.isInstance(currentBean)) {
				beanInstances.put(mappedName, currentBean);
				result = true;
			}
		} catch (ClassNotFoundException e) {
		}

		if (logger.isDebugEnabled2()) {
			logger.debug("test beanName:" + beanName + " mappedName:" + mappedName + " result:" + result);
		}
		return result;
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		logger.info("Received ApplicationEvent " + event);
		if (TxcEventFilter.isContextReady(event)) {
			logger.info(event + " MTRelationShipManager onApplicationEvent init finished!");
			if (resourceManager == null) {
				resourceManager = MtResourceManager.getTxcResourceManager();
			}
			// Success needs one recorded instance per configured name; otherwise the missing
			// manager or first missing instance is thrown.
			if (resourceManager == null || beanInstances.size() != beanNames.length) {
				if (resourceManager == null) {
					throw TxcException.wrap(new TxcException("MtResourceManager not be found!",
							TxcErrCode.MTResourceManagerNotDefined));
				}
				for (String beanName : beanNames) {
					if (!beanInstances.containsKey(beanName)) {
						throw TxcException.wrap(new TxcException(String.format("The instance of %s not be found!", beanName),
								TxcErrCode.InstanceNotFoundInSpringContext));
					}
				}
			} else {
				resourceManager.setBranchObjects(beanInstances);
				try {
					resourceManager.registerBranches();
				} catch (Throwable e) {
					throw TxcException.wrap(new TxcException(e, "unexpected error", TxcErrCode.MTResourceManagerInitError));
				}
			}

		}
	}

}
