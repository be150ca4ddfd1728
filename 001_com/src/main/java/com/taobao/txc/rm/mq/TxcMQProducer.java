/*
 * Defines a message producer whose sends act as transaction branches keyed by xid and branchId,
 * later settled through commit or rollback.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.taobao.txc.resourcemanager.mt.MtBranch;

public interface TxcMQProducer {
    /**
     * The annotation names commit and rollback as this branch's completion methods, which take the
     * same xid and branchId.
     */
    @MtBranch(name = "TxcMetaQProducer.send", commitMethod = "commit", rollbackMethod = "rollback")
    public SendResult send(String xid, long branchId, Message msg) throws MQClientException;

    public boolean rollback(String xid, long branchId, String context);

    public boolean commit(String xid, long branchId, String context);

    public void start() throws MQClientException;

    public void shutdown();

}
