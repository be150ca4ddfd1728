/*
 * Starts EmbeddedRocketMQ with one topic, an ONS consumer that records each message body, and a
 * Spring context whose TxcMQProducerAdaptor bean is proxied for MT branches. It then sends through
 * the adaptor four times: plain, inside a rolled-back global transaction, inside a committed one,
 * and plain again. The recorded bodies and the topic's message count show which sends reached the
 * queue. The static namesrvAddr is set once the broker is up and is read by clientProperties, so
 * the broker must start before any client properties are built. The finally block shuts down the
 * context, consumer and broker in that order.
 */
package com.taobao.txc.rm.mq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.aop.MTRelationShipManager;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.coordinator.TxcCoordinator;
import com.taobao.txc.resourcemanager.mt.MtBranchInterceptor;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A message sent through the adaptor inside a global transaction is a half message on a real
 * RocketMQ broker: the coordinator's commit makes the consumer get it, its rollback drops it.
 */
public class TxcMQProducerAdaptorTest {
    private static final String TOPIC = "TXC_TEST_TOPIC";
    /**
     * Null until the broker has started; both the consumer and the App producer bean read it
     * through clientProperties.
     */
    private static String namesrvAddr;

    /**
     * The adaptor as an application declares it: the MT relationship manager proxies it with the
     * MT branch interceptor and hands it to the MT resource manager.
     */
    @Configuration
    public static class App {
        @Bean
        public TxcMQProducerAdaptor producer() {
            // The ONS producer is created here but not started; the test starts it through the
            // bean.
            return new TxcMQProducerAdaptor(ONSFactory.createProducer(clientProperties("GID_TXC_TEST_PRODUCER")));
        }

        @Bean
        public MtBranchInterceptor mtBranchInterceptor() {
            return new MtBranchInterceptor();
        }

        @Bean
        public static MTRelationShipManager mtRelationShipManager() {
            MTRelationShipManager manager = new MTRelationShipManager();
            manager.setBeanNames(new String[] {TxcMQProducerAdaptor.class.getName()});
            manager.setInterceptorNames(new String[] {"mtBranchInterceptor"});
            return manager;
        }
    }

    @Test
    public void messageIsDeliveredOnCommitOnly() throws Throwable {
        TxcCoordinator coordinator = StandInCoordinator.get();
        // Must come before clientProperties is first called, because the properties read the
        // address set from it.
        EmbeddedRocketMQ broker = EmbeddedRocketMQ.start(TOPIC);
        namesrvAddr = broker.getNamesrvAddr();
        final List<String> received = new CopyOnWriteArrayList<String>();
        Consumer consumer = ONSFactory.createConsumer(clientProperties("GID_TXC_TEST_CONSUMER"));
        // Each message is acknowledged with CommitMessage, so its body is recorded and it is not
        // handed back as failed.
        consumer.subscribe(TOPIC, "*", new MessageListener() {
            @Override
            public Action consume(Message message, ConsumeContext context) {
                received.add(new String(message.getBody()));
                return Action.CommitMessage;
            }
        });
        consumer.start();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(App.class);
        try {
            // AT and MT: the MT resource manager already knows the adaptor's branch
            TxcClient.getInstance(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 3);
            // Fetched by name as an ONS Producer; the bean is the MT proxy around the adaptor, so
            // every send passes through the interceptor.
            final Producer producer = context.getBean("producer", Producer.class);
            producer.start();

            // outside a global transaction the message goes out at once; this also waits until
            // the consumer has its queue
            for (int i = 0; i < 60 && !received.contains("plain"); i++) {
                // Sends on every other round, about once a second, for up to 60 half-second waits.
                // Extra plain copies may reach the queue, which is why the count is taken only
                // after the loop.
                if (i % 2 == 0) {
                    producer.send(new Message(TOPIC, "txc", "plain".getBytes()));
                }
                Thread.sleep(500);
            }
            assertTrue("plain message not delivered", received.contains("plain"));
            // This is the baseline after all plain sends; the final assert expects exactly two
            // more messages than this.
            long plainCount = broker.messageCount(TOPIC);

            TxcTransactionTemplate template = new TxcTransactionTemplate();
            // A one-element array lets the anonymous callback pass the xid out to the test thread.
            final String[] xid = new String[1];
            try {
                // runATMT runs the callback in a global transaction; the exception thrown after
                // the send rolls it back and, as the catch checks, reaches the caller unchanged.
                template.runATMT(new TxcCallback() {
                    @Override
                    public Object callback() {
                        xid[0] = TxcContext.getCurrentXid();
                        producer.send(new Message(TOPIC, "txc", "rolled back".getBytes()));
                        throw new IllegalStateException("work failed");
                    }
                }, 60000L, StandInCoordinator.APP_NAME, "TxcMQProducerAdaptorTest.rollback");
                fail("the exception of the work must reach the caller");
            } catch (IllegalStateException expected) {
                assertEquals("work failed", expected.getMessage());
            }
            // The rolled-back send stays a half message, so it is never delivered and never
            // counted in the queue.
            assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(xid[0]));

            template.runATMT(new TxcCallback() {
                @Override
                public Object callback() {
                    xid[0] = TxcContext.getCurrentXid();
                    producer.send(new Message(TOPIC, "txc", "committed".getBytes()));
                    return null;
                }
            }, 60000L, StandInCoordinator.APP_NAME, "TxcMQProducerAdaptorTest.commit");
            // The outcome is known before delivery, so the loop below gives the consumer up to 30
            // seconds.
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid[0]));

            for (int i = 0; i < 60 && !received.contains("committed"); i++) {
                Thread.sleep(500);
            }
            assertTrue("committed message not delivered", received.contains("committed"));
            // Checked only after the committed message has arrived, so the rolled-back one has had
            // at least as long to show up.
            assertFalse("rolled back message delivered", received.contains("rolled back"));

            // on the same thread, after the global transaction, a send is plain again
            producer.send(new Message(TOPIC, "txc", "plain after".getBytes()));
            for (int i = 0; i < 60 && !received.contains("plain after"); i++) {
                Thread.sleep(500);
            }
            assertTrue("plain message after the transaction not delivered", received.contains("plain after"));
            // the queue holds only the committed one of the two transactional messages
            assertEquals(plainCount + 2, broker.messageCount(TOPIC));
            producer.shutdown();
        } finally {
            context.close();
            consumer.shutdown();
            broker.shutdown();
        }
    }

    /**
     * Builds the settings for one group against the current broker address.
     */
    private static Properties clientProperties(String groupId) {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        // the embedded broker does not check keys; the client signs with whatever it is given
        properties.put(PropertyKeyConst.AccessKey, "txc-test");
        properties.put(PropertyKeyConst.SecretKey, "txc-test");
        properties.put(PropertyKeyConst.MsgTraceSwitch, "false");
        return properties;
    }
}
