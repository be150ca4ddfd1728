package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.resourcemanager.datasource.DataSourceRegistry;

import java.util.Iterator;
import java.util.Map;

/**
 * Timer task that keeps a channel open to every server recorded in the registry.
 */
class ChannelRefresher implements Runnable {
    final RmRpcClient client;

    ChannelRefresher(RmRpcClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // 对每个已登记的服务端地址重新获取连接
        Iterator it = DataSourceRegistry.getServerMap().entrySet().iterator();
        while(it.hasNext()) {
            Map map = (Map) ((Map.Entry) it.next()).getValue();
            Iterator it2 =map.entrySet().iterator();
            while(it2.hasNext()){
                String serverId = (String) ((Map.Entry) it2.next()).getKey();
                // Called for its side effect: a stale channel is reconnected and registered again.
                // Exceptions are caught so one server cannot stop later refreshes.
                try {
                    this.client.getChannel(serverId);
                } catch (Exception e) {
                    // keep refreshing the remaining servers
                }
            }
        }
    }
}
