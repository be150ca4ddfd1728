/*
 * Deprecated concrete form of AbstractTxcMQProducer that adds no behavior. Each constructor passes
 * its arguments unchanged to the matching parent constructor, so send, commit and rollback all
 * come from the parent.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;

@Deprecated
public class TxcMQProducerImpl extends AbstractTxcMQProducer {

    /**
     * 老Producer初始化方式
     * 
     * @param producer
     */
    public TxcMQProducerImpl(Producer producer) {
        super(producer);
    }

    /**
     * 新的Producer初始化方式
     * 
     * @param defaultMQProducer
     */
    public TxcMQProducerImpl(DefaultMQProducer defaultMQProducer) {
        super(defaultMQProducer);
    }

    @Deprecated
    public TxcMQProducerImpl(String producerId, String accessKey, String secretKey) {
        // Leaves onsAddr null, so no ONSAddr property is set.
        this(producerId, accessKey, secretKey, null);
    }

    @Deprecated
    public TxcMQProducerImpl(String producerId, String accessKey, String secretKey, String onsAddr) {
        super(producerId, accessKey, secretKey, onsAddr);
    }

}
