/*
 * Holds fixed names for the default confirm and cancel methods and for the built-in
 * message-producer send branch, and gives code access to the current thread's full branch id.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.resourcemanager.mt.service.MtServiceTaskImpl;

/**
 * resourceId when registBranch
 * 
 *
 */
public class MTContext {
	public static final String BUILDIN_SUPPORT_DEFAULT_CONFIRM_METHOD_NAME = "commit";
	public static final String BUILDIN_SUPPORT_DEFAULT_CANCEL_METHOD_NAME = "rollback";
	
	// RESOURCE_KEY/METHOD/PARAM/RETURN types
	public static final String BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_RESOURCE_KEY	= "TxcMQProducerAdaptor.send";
	public static final String BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_METHOD_NAME = "send";
	public static final String BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_PARAM_TYPE_NAME = "com.aliyun.openservices.ons.api.Message";
	public static final String BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_RETURN_TYPE_NAME = "com.aliyun.openservices.ons.api.SendResult";

	/**
	 * Reads the "xid:branchId" string that MtBranchInterceptor puts in this thread-local just
	 * before running a branch's try method.
	 */
	public static String getFullXid() {
		return MtServiceTaskImpl.getThreadlocalfullxid().get();
	}
}
