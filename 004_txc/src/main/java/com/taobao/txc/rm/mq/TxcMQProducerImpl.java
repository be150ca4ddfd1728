/*
 * Sends a message to the broker as a transactional half message tied to a global transaction
 * branch, and later ends that broker transaction as a commit or a rollback. send() marks the
 * message with the transactional and producer-group properties and sends it. It then reports the
 * JSON-encoded SendResult as the branch's udata through the MT resource manager. commit() and
 * rollback() decode that same udata to rebuild the SendResult and call endTransaction on it.
 * start() must run before send, and the udata given to commit or rollback must be the string that
 * send reported.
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

public class TxcMQProducerImpl implements TxcMQProducer {
    private static final LoggerWrap logger = LoggerInit.logger;
    private MtResourceManager resourceManager;
    private DefaultMQProducer defaultMQProducer;

    public TxcMQProducerImpl(DefaultMQProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
        // Both constructors look up the shared MT resource manager, and setResourceManager can
        // replace it afterwards.
        resourceManager = MtResourceManager.getTxcResourceManager();
    }

    /**
     * Builds an ONS producer from the id and keys and takes the DefaultMQProducer underneath it;
     * the cast holds only when the factory returns a ProducerImpl.
     */
    public TxcMQProducerImpl(String ProducerId, String AccessKey, String SecretKey){
        Properties properties = new Properties();
        properties.put("ProducerId", ProducerId);
        properties.put("AccessKey",AccessKey);
        properties.put("SecretKey",SecretKey);
        Producer producer = ONSFactory.createProducer(properties);
        defaultMQProducer = ((ProducerImpl)producer).getDefaultMQProducer();
        resourceManager = MtResourceManager.getTxcResourceManager();
    }

    @Override
    public SendResult send(String xid, long branchId, Message msg) {
        SendResult sendResult;
        try {
            // Validation failures are wrapped and thrown before the message is changed or sent.
            Validators.checkMessage(msg, defaultMQProducer);
            sendResult = null;
        } catch (Exception e) {
            throw new RuntimeException("message validate error", e);
        }

        try {
            // mark the message as a prepared (half) transactional message
            MessageAccessor.putProperty(msg, "TRAN_MSG", "true");

            MessageAccessor.putProperty(msg, "PGROUP", defaultMQProducer.getProducerGroup());
            sendResult = defaultMQProducer.send(msg);
        } catch (Exception e) {
            throw new RuntimeException("send message Exception", e);
        }

        SendStatus ss = sendResult.getSendStatus();
        // The transaction id is copied onto the message only for a SEND_OK result that carries
        // one.
        if (ss == SendStatus.SEND_OK && sendResult.getTransactionId() != null) {
            MessageAccessor.putProperty(msg, "__transactionId__", sendResult.getTransactionId());
        }
        // The whole SendResult is kept as JSON udata, so commit and rollback can rebuild it from
        // udata alone without state kept in this object.
        String udataOfSendResult = SendResult.encoderSendResultToJson(sendResult);
        // Reported only after a successful send, because a send failure throws above and leaves no
        // udata for the branch.
        resourceManager.reportUdata(xid, branchId, "TxcMetaQProducer.send", udataOfSendResult, true);

        return sendResult;
    }

    @Override
    public boolean rollback(String txId, long branchId, String udataOfSendResult) {
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        // ROLLBACK_MESSAGE tells the broker to discard the half message instead of delivering it.
        LocalTransactionState localTransactionState = LocalTransactionState.ROLLBACK_MESSAGE;
        try {
            defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        } catch (Exception e) {
            // A failed end is logged and returned as false instead of thrown.
            logger.warn("local transaction execute " + localTransactionState + ",but end broker transaction failed,e:" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean commit(String txId, long branchId, String udataOfSendResult) {
        SendResult sendResult = SendResult.decoderSendResultFromJson(udataOfSendResult);
        // COMMIT_MESSAGE tells the broker to make the half message deliverable to consumers.
        LocalTransactionState localTransactionState = LocalTransactionState.COMMIT_MESSAGE;
        try {
            defaultMQProducer.getDefaultMQProducerImpl().endTransaction(sendResult, localTransactionState, null);
            return true;
        } catch (Exception e) {
            logger.warn("local transaction execute " + localTransactionState + ", but end broker transaction failed,e:" + e.getMessage());
           return false;
        }
    }

    @Override
    public void start() throws MQClientException {
        defaultMQProducer.start();
    }

    @Override
    public void shutdown() {
    	defaultMQProducer.shutdown();
    }

    public MtResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(MtResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }
}
