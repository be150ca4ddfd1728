package com.taobao.txc.seata;

import com.taobao.txc.common.config.ConsoleConfig;
import com.taobao.txc.common.config.TxcConfigHolder;

import org.apache.commons.lang.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when seata.txc.txServiceGroup is set.
 */
@Configuration
@EnableConfigurationProperties(SeataOnTxcProperties.class)
@ConditionalOnProperty(prefix = "seata.txc", name = "txServiceGroup")
public class SeataOnTxcAutoConfiguration {

	private final ApplicationContext applicationContext;

	private final SeataOnTxcProperties seataOnTxcProperties;

	public SeataOnTxcAutoConfiguration(ApplicationContext applicationContext,
									   SeataOnTxcProperties seataOnTxcProperties) {
		this.applicationContext = applicationContext;
		this.seataOnTxcProperties = seataOnTxcProperties;
	}

	/**
	 * Only null or length zero counts as empty; whitespace counts as a value.
	 */
	private static boolean isEmpty(final String str) {
		return (str == null || str.length() == 0);
	}

	@Bean
	public GlobalTransactionScannerAliyun globalTransactionScannerAliyun() {

		String appName = seataOnTxcProperties.getApplicationId();

		String txServiceGroup = seataOnTxcProperties.getTxServiceGroup();

		// A non-empty endpoint switches config to the console; the ConsoleConfig object is built
		// but not kept here.
		if (!StringUtils.isEmpty(seataOnTxcProperties.getServcieEndPoint())) {
			new ConsoleConfig(seataOnTxcProperties.getServcieEndPoint());
			TxcConfigHolder.setConsoleConfig(true);
		}

		GlobalTransactionScannerAliyun txcTransactionScanner =
				new GlobalTransactionScannerAliyun(appName, txServiceGroup, 3);

		// Keys are set only when non-empty, so an empty property leaves the scanner's key null.
		if (!isEmpty(seataOnTxcProperties.getAccessKey())) {
			txcTransactionScanner.setAccessKey(seataOnTxcProperties.getAccessKey());
		}

		if (!isEmpty(seataOnTxcProperties.getSecretKey())) {
			txcTransactionScanner.setSecretKey(seataOnTxcProperties.getSecretKey());
		}

		return txcTransactionScanner;
	}
}
