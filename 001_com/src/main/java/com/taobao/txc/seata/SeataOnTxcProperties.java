package com.taobao.txc.seata;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under seata.txc for SeataOnTxcAutoConfiguration: the application id and service group
 * the TXC client starts with, the keys it signs with, and the console endpoint that switches
 * configuration to the console when set.
 */
@ConfigurationProperties(prefix = "seata.txc")
public class SeataOnTxcProperties {

	private String applicationId;

	private String txServiceGroup;

	private String accessKey;

	private String secretKey;

	/**
	 * Console endpoint; the name keeps the spelling the auto-configuration reads.
	 */
	private String servcieEndPoint;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getTxServiceGroup() {
		return txServiceGroup;
	}

	public void setTxServiceGroup(String txServiceGroup) {
		this.txServiceGroup = txServiceGroup;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * Spring Boot binds this from seata.txc.servcie-end-point, following the accessor name.
	 * Renaming the accessor pair changes the key that users must set.
	 */
	public String getServcieEndPoint() {
		return servcieEndPoint;
	}

	public void setServcieEndPoint(String servcieEndPoint) {
		this.servcieEndPoint = servcieEndPoint;
	}
}
