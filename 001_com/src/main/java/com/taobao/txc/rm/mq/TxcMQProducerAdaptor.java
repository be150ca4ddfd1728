/*
 * Exposes the ONS Producer interface while routing synchronous sends through the parent class's
 * transactional branch path. send(Message) reads the full xid from MTContext. Without one it sends
 * directly; otherwise it splits out the xid and branch id, converts the message to the RocketMQ
 * type and calls the inherited send. Every other Producer method, including sendOneway and
 * sendAsync, passes straight to the wrapped producer.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.impl.rocketmq.ONSUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.resourcemanager.mt.MTContext;
import com.taobao.txc.resourcemanager.mt.MtBranch;

public class TxcMQProducerAdaptor extends AbstractTxcMQProducer implements Producer {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * The same ONS producer whose DefaultMQProducer the parent extracted; lifecycle calls go to it
     * instead of to the parent's producer.
     */
    private Producer wrappedProducer;

    public TxcMQProducerAdaptor(Producer producer) {
        super(producer);
        this.wrappedProducer = producer;
    }

    public void start() {
        wrappedProducer.start();
    }

    public void shutdown() {
        wrappedProducer.shutdown();
    }

    /**
     * The MtBranch annotation names commit and rollback as the second-phase methods for this
     * branch.
     */
    @MtBranch(name = "TxcMQProducerAdaptor.send", commitMethod = "commit", rollbackMethod = "rollback")
    public SendResult send(Message message) {
        String xid = null;
        long branchId = 0;
        String fullXid = MTContext.getFullXid();
        if ( fullXid == null) {
            logger.info("send message directly without GTS");
            return wrappedProducer.send(message);
        }
        else {
            // The text after the last colon is the branch id, so "abc:1:42" gives xid "abc:1" and
            // branchId 42. A full xid with no colon makes substring(0, -1) throw, and a
            // non-numeric tail makes parseLong throw.
            int idx = fullXid.lastIndexOf(":");
            xid = fullXid.substring(0, idx);
            branchId = Long.parseLong(fullXid.substring(idx + 1));
        }
        com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message msg = ONSUtil.msgConvert(message);
        com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendResult =
            send(xid, branchId, msg);

        logger.info("send message: " + sendResult.getMsgId() + ", xid: " + xid + ", branchId: " + branchId);
        // The broker's message id is written back onto the caller's message, and the returned ONS
        // result carries only the topic and the message id.
        message.setMsgID(sendResult.getMsgId());

        com.aliyun.openservices.ons.api.SendResult adaptorSendResult = new com.aliyun.openservices.ons.api.SendResult();
        adaptorSendResult.setTopic(sendResult.getMessageQueue().getTopic());
        adaptorSendResult.setMessageId(sendResult.getMsgId());

        return adaptorSendResult;
    }

    /**
     * There is no transactional tagging or branch report here; the message is sent as it is.
     */
    public void sendOneway(Message message) {
        wrappedProducer.sendOneway(message);
    }

    public void sendAsync(Message message, SendCallback sendCallback) {
        wrappedProducer.sendAsync(message, sendCallback);
    }

    public boolean isStarted() {
        return wrappedProducer.isStarted();
    }

    public boolean isClosed() {
        return wrappedProducer.isClosed();
    }

    public void setCallbackExecutor(java.util.concurrent.ExecutorService callbackExecutor) {
        wrappedProducer.setCallbackExecutor(callbackExecutor);
    }

    public void updateCredential(java.util.Properties credentialProperties) {
        wrappedProducer.updateCredential(credentialProperties);
    }
}
