/*
 * Seata GlobalTransactionScanner subclass that starts the GTS client when Spring calls
 * afterPropertiesSet, in place of the inherited initialization. Each constructor forwards to the
 * matching parent constructor and also keeps its own copies of the application id, transaction
 * service group and mode, which afterPropertiesSet reads. Credentials come through the setters,
 * which must be called before afterPropertiesSet or null reaches the client.
 */
package com.taobao.txc.seata;

import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.common.LoggerInit;

import io.seata.spring.annotation.GlobalTransactionScanner;
import io.seata.tm.api.FailureHandler;

public class GlobalTransactionScannerAliyun extends GlobalTransactionScanner {

	private String accessKey;
	private String secretKey;

	private String applicationIdHolder;
	private String txServiceGroupHolder;
	/**
	 * Stays 3 unless a constructor with a mode argument is used.
	 */
	private int modeHolder = 3;

	/**
	 * With only a group given, the group name also serves as the application id.
	 */
	public GlobalTransactionScannerAliyun(String txServiceGroup) {
		super(txServiceGroup);
		this.applicationIdHolder = txServiceGroup;
		this.txServiceGroupHolder = txServiceGroup;
	}

	public GlobalTransactionScannerAliyun(String txServiceGroup, int mode) {
		super(txServiceGroup, mode);
		this.applicationIdHolder = txServiceGroup;
		this.txServiceGroupHolder = txServiceGroup;
		this.modeHolder = mode;
	}

	public GlobalTransactionScannerAliyun(String applicationId, String txServiceGroup) {
		super(applicationId, txServiceGroup);
		this.applicationIdHolder = applicationId;
		this.txServiceGroupHolder = txServiceGroup;
	}

	public GlobalTransactionScannerAliyun(String applicationId, String txServiceGroup, int mode) {
		super(applicationId, txServiceGroup, mode);
		this.applicationIdHolder = applicationId;
		this.txServiceGroupHolder = txServiceGroup;
		this.modeHolder = mode;
	}

	public GlobalTransactionScannerAliyun(String applicationId, String txServiceGroup, FailureHandler failureHandlerHook) {
		super(applicationId, txServiceGroup, failureHandlerHook);
		this.applicationIdHolder = applicationId;
		this.txServiceGroupHolder = txServiceGroup;
	}

	public GlobalTransactionScannerAliyun(String applicationId, String txServiceGroup, int mode, FailureHandler failureHandlerHook) {
		super(applicationId, txServiceGroup, mode, failureHandlerHook);
		this.applicationIdHolder = applicationId;
		this.txServiceGroupHolder = txServiceGroup;
		this.modeHolder = mode;
	}

	/**
	 * 设置accessKey
	 *
	 * @param accessKey
	 */
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	/**
	 * 设置secretKey
	 *
	 * @param secretKey
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * Does not call super.afterPropertiesSet. Keys that were never set reach TxcClient.getInstance
	 * as null. The application id is then stored in TxcClientContext, where
	 * ResourceManagerATAliyunAdaptor.prepareDbKey reads it to build db keys.
	 */
	public void afterPropertiesSet() {
		LoggerInit.logger.info("Init Client For Aliyun GTS ... " + applicationIdHolder + " " + txServiceGroupHolder + " " + modeHolder);
		TxcClient.getInstance(applicationIdHolder, txServiceGroupHolder, modeHolder, null, accessKey, secretKey, 0);
		TxcClientContext.setApplicationId(applicationIdHolder);
	}
}
