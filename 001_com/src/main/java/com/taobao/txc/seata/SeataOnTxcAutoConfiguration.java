/*
 * Spring Boot auto-configuration, active only when seata.txc.txServiceGroup is set, that binds
 * SeataOnTxcProperties and builds a single GlobalTransactionScannerAliyun bean from them. The bean
 * method applies the console endpoint first, then creates the scanner with mode 3 and copies over
 * whichever credentials are non-empty.
 */
package com.taobao.txc.seata;

import com.taobao.txc.common.config.ConsoleConfig;
import com.taobao.txc.common.config.TxcConfigHolder;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(SeataOnTxcProperties.class)
@ConditionalOnProperty(prefix = "seata.txc", name = "txServiceGroup")
public class SeataOnTxcAutoConfiguration {

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private SeataOnTxcProperties seataOnTxcProperties;

	/**
	 * Spring 4.1 builds a configuration class with its no-argument constructor and injects the
	 * fields.
	 */
	public SeataOnTxcAutoConfiguration() {
	}

	/**
	 * Lets the class be built directly with its dependencies instead of through field injection.
	 */
	public SeataOnTxcAutoConfiguration(ApplicationContext applicationContext,
									   SeataOnTxcProperties seataOnTxcProperties) {
		this.applicationContext = applicationContext;
		this.seataOnTxcProperties = seataOnTxcProperties;
	}

	/**
	 * True for null or length zero; a whitespace-only string counts as non-empty.
	 */
	private static boolean isEmpty(final String str) {
		return (str == null || str.length() == 0);
	}

	@Bean
	public GlobalTransactionScannerAliyun globalTransactionScannerAliyun() {

		String appName = seataOnTxcProperties.getApplicationId();

		String txServiceGroup = seataOnTxcProperties.getTxServiceGroup();

		// A non-empty endpoint creates a ConsoleConfig, which is not stored here, and turns the
		// console-config flag on before the scanner is built.
		if (!StringUtils.isEmpty(seataOnTxcProperties.getServcieEndPoint())) {
			new ConsoleConfig(seataOnTxcProperties.getServcieEndPoint());
			TxcConfigHolder.setConsoleConfig(true);
		}

		GlobalTransactionScannerAliyun txcTransactionScanner =
				new GlobalTransactionScannerAliyun(appName, txServiceGroup, 3);

		// Empty keys are skipped and the scanner's fields stay null, and afterPropertiesSet then
		// passes that null to TxcClient.
		if (!isEmpty(seataOnTxcProperties.getAccessKey())) {
			txcTransactionScanner.setAccessKey(seataOnTxcProperties.getAccessKey());
		}

		if (!isEmpty(seataOnTxcProperties.getSecretKey())) {
			txcTransactionScanner.setSecretKey(seataOnTxcProperties.getSecretKey());
		}

		return txcTransactionScanner;
	}
}
