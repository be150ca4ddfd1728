package com.taobao.txc.common;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings: the role of this process and the server version each open channel
 * registered with.
 */
public class TxcConstants {
    /**
     * Set by TxcClient at start; CLIENT until then.
     */
    public static volatile TxcRole role = TxcRole.CLIENT;

    /**
     * Entries stay until removeChannelVersion is called, so call it when a channel closes. Null
     * channels and null versions are ignored.
     */
    private static final ConcurrentHashMap<Channel, String> channelVersions = new ConcurrentHashMap<Channel, String>();

    public static void putChannelVersion(Channel channel, String version) {
        if (channel != null && version != null) {
            channelVersions.put(channel, version);
        }
    }

    public static void removeChannelVersion(Channel channel) {
        if (channel != null) {
            channelVersions.remove(channel);
        }
    }
}
