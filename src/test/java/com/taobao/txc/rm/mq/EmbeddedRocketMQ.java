package com.taobao.txc.rm.mq;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * A real Apache RocketMQ 4.9 name server and broker, run in this JVM on free loopback ports with
 * their store in a temporary directory, for the ONS client to send to and consume from.
 */
final class EmbeddedRocketMQ {
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    private EmbeddedRocketMQ(NamesrvController namesrv, BrokerController broker, String namesrvAddr) {
        this.namesrv = namesrv;
        this.broker = broker;
        this.namesrvAddr = namesrvAddr;
    }

    /**
     * Starts name server and broker and creates the topics (one queue each), registered with the
     * name server before this returns.
     */
    static EmbeddedRocketMQ start(String... topics) throws Exception {
        // the broker's own startup sets the protocol version this way; TLS is not used on loopback
        System.setProperty("rocketmq.remoting.version", String.valueOf(MQVersion.CURRENT_VERSION));
        System.setProperty("tls.server.mode", "disabled");
        File dir = Files.createTempDirectory("txc-rocketmq").toFile();

        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(dir.getPath());
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        String namesrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerName("txc-test-broker");
        brokerConfig.setRocketmqHome(dir.getPath());
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(new File(dir, "store").getPath());
        storeConfig.setStorePathCommitLog(new File(dir, "store/commitlog").getPath());
        // Mapped files are kept small so the temporary store stays small. The commit log uses 4 ×
        // 1024 × 1024 = 4 MiB, and the consume queue uses 6000 × 20 = 120000 bytes, which is 6000
        // entries of 20 bytes.
        storeConfig.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(6000 * 20);
        // The HA port is also taken from the free range, so runs on the same host do not clash on
        // a fixed default.
        storeConfig.setHaListenPort(freePort());
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // The caller gets no handle if start fails, so the name server that is already running is
        // shut down here.
        if (!broker.initialize()) {
            namesrv.shutdown();
            throw new IllegalStateException("broker failed to initialize in " + dir);
        }
        broker.start();
        for (String topic : topics) {
            // Each topic gets one read queue and one write queue. Permission 6 is read (4) plus
            // write (2).
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        }
        // Registration is forced now instead of waiting for the periodic one, so the topics'
        // routes are already known to the name server when clients look them up.
        broker.registerBrokerAll(true, false, true);
        return new EmbeddedRocketMQ(namesrv, broker, namesrvAddr);
    }

    String getNamesrvAddr() {
        return namesrvAddr;
    }

    /**
     * Number of messages the topic's queue holds (half messages of open or rolled back
     * transactions are not in it).
     */
    long messageCount(String topic) {
        // With a single queue 0 that starts at offset 0 and nothing removed, the queue's max
        // offset equals its message count.
        return broker.getMessageStore().getMaxOffsetInQueue(topic, 0);
    }

    void shutdown() {
        broker.shutdown();
        namesrv.shutdown();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
