/*
 * Wraps a RocketMQ DefaultMQProducer so that a message sent inside a distributed transaction
 * becomes a branch that is settled later. send marks the message as transactional, sends it, and
 * reports the JSON-encoded SendResult to the MtResourceManager as branch udata. commit and
 * rollback later decode that same JSON and end the broker-side transaction with COMMIT_MESSAGE or
 * ROLLBACK_MESSAGE. The producer and the resource manager are fixed in the constructor, and start
 * must be called before send.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.impl.rocketmq.ProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.Validators;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.exception.MQClientException;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageAccessor;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.Properties;

public abstract class AbstractTxcMQProducer implements TxcMQProducer {
    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * Obtained from MtResourceManager.getTxcResourceManager() in every constructor; send reports
     * each branch's udata through it.
     */
    protected MtResourceManager resourceManager;
    protected DefaultMQProducer defaultMQProducer;

    /**
     * Accepts only an ONS ProducerImpl, because the underlying DefaultMQProducer is taken out of
     * it; null or any other Producer type fails at once with a RuntimeException.
     */
    public AbstractTxcMQProducer(Producer producer) {
        if (null == producer || !(producer instanceof ProducerImpl) ) {
            throw new RuntimeException("Illegal MQ Producer " + producer + ". Should be instance of " + ProducerImpl.class);
        }
        DefaultMQProducer defaultMQProducer = ((ProducerImpl) producer).getDefaultMQProducer();
        this.defaultMQProducer = defaultMQProducer;
        this.resourceManager = MtResourceManager.getTxcResourceManager();
    }

    public AbstractTxcMQProducer(DefaultMQProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
        this.resourceManager = MtResourceManager.getTxcResourceManager();
    }

    @Deprecated
    public AbstractTxcMQProducer(String producerId, String accessKey, String secretKey) {
        this(producerId, accessKey, secretKey, null);
    }

    @Deprecated
    public AbstractTxcMQProducer(String producerId, String accessKey, String secretKey, String onsAddr) {
        Properties properties = new Properties();
        properties.put("ProducerId", producerId);
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        if (null != onsAddr) {
            properties.put("ONSAddr", onsAddr);
        }
        Producer producer = ONSFactory.createProducer(properties);
        this.defaultMQProducer = ((ProducerImpl) producer).getDefaultMQProducer();
        this.resourceManager = MtResourceManager.getTxcResourceManager();
    }

    public SendResult send(String xid, long branchId, Message msg) {
        SendResult sendResult = null;

        try {
            // Validation runs before any property is added, so an invalid message is rejected
            // before it reaches the broker; any validation failure becomes an unchecked
            // RuntimeException.
            Validators.checkMessage(msg, defaultMQProducer);
        } catch (Exception e) {
            throw new RuntimeException("message validate error", e);
        }

        try {
            // In RocketMQ, TRAN_MSG=true marks a prepared (half) message that consumers do not see
            // until the transaction is ended with commit. PGROUP records the producer group the
            // broker uses for it.
            MessageAccessor.putProperty(msg, "TRAN_MSG", "true");
            MessageAccessor.putProperty(msg, "PGROUP", this.defaultMQProducer.getProducerGroup());
            sendResult = this.defaultMQProducer.send(msg);
        } catch (Exception e) {
            throw new RuntimeException("send message Exception", e);
        }

        SendStatus ss = sendResult.getSendStatus();
        // The transaction id is copied onto the caller's message object only on SEND_OK and only
        // when the broker returned one; other statuses still fall through to the report below.
        if (ss == SendStatus.SEND_OK) {
            if (sendResult.getTransactionId() != null) {
                MessageAccessor.putProperty(msg, "__transactionId__", sendResult.getTransactionId());
            }
        }

        // The whole SendResult is serialized so that commit or rollback, run later from the stored
        // udata, can rebuild it. The report is made for every status that did not throw.
        String udataOfSendResult = SendResult.encoderSendResultToJson(sendResult);
        resourceManager.reportUdata(xid, branchId, "TxcMetaQProducer.send", udataOfSendResult, true);

        return sendResult;

    }

    /**
     * Decodes the SendResult saved by send and asks the broker to discard the half message.
     * Returns true on success; a failure is logged as a warning and yields false instead of being
     * thrown.
     */
    public boolean rollback(String txId, long branchId, String udataOfSendResult) {
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        LocalTransactionState localTransactionState = LocalTransactionState.ROLLBACK_MESSAGE;

        try {
            this.defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        } catch (Exception e) {
            logger.warn("local transaction execute " + localTransactionState + ",but end broker transaction failed,e:" + e.getMessage());
        }
        return false;
    }


    /**
     * Same path as rollback, but it ends the transaction with COMMIT_MESSAGE, which makes the
     * message deliverable; on failure it logs and returns false.
     */
    public boolean commit(String txId, long branchId, String udataOfSendResult) {
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        LocalTransactionState localTransactionState = LocalTransactionState.COMMIT_MESSAGE;

        try {
            this.defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        } catch (Exception e) {
            logger.warn("local transaction execute " + localTransactionState + ", but end broker transaction failed,e:"
                + e.getMessage());
        }
        return false;
    }

    /**
     * Starts the wrapped DefaultMQProducer; TxcMQProducerAdaptor overrides this to start the ONS
     * producer instead.
     */
    public void start() throws MQClientException {
        this.defaultMQProducer.start();
    }

    public void shutdown() {
        this.defaultMQProducer.shutdown();
    }
}
