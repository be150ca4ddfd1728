/*
 * Writes TXC setup entries into a Diamond configuration environment. newApplicationAccess
 * publishes ENABLE_TXC=true for each application's TDDL data id in DEFAULT_GROUP, then maps the
 * instance's vgroup to a server address list in TXC_GROUP. txcServerInit builds the entries for
 * exactly three servers in memory: each server's group, a next-node link that makes them a ring,
 * and a machine id. It can first remove the group list entry and then publishes every entry to
 * TXC_GROUP. Each publish or remove failure is printed and skipped, so one failure does not stop
 * later writes.
 */
package com.taobao.txc.tools;

import com.taobao.diamond.client.impl.DiamondEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Txc2ConfigForDiamond {

    /**
     * 新接入txc的应用，初始化diamond配置
     *
     * @param newAppName   新消费txc RPC服务的应用
     * @param instanceID     新服务的TXC SERVER名称
     * @param txcServer      新服务的TXC SERVER部署在哪些IP和端口上，比如203.0.113.1:6666;203.0.113.2:6666
     */
    public static void newApplicationAccess(DiamondEnv env, String newAppName, String instanceID, String txcServer) {
        // An anonymous ArrayList subclass whose instance initializer adds the single name,
        // delegating to the list overload.
        newApplicationAccess(env, new ArrayList<String>() {
            {
                add(newAppName);
            }
        }, instanceID, txcServer);
    }

    /**
     * 新接入txc的应用，初始化diamond配置
     *
     * @param newAppNames   新消费txc RPC服务的多个应用
     * @param instanceID     新服务的TXC SERVER名称
     * @param txcServer      新服务的TXC SERVER部署在哪些IP和端口上，比如203.0.113.1:6666;203.0.113.2:6666
     */
    public static void newApplicationAccess(DiamondEnv env, List<String> newAppNames, String instanceID, String txcServer) {
        // flag is overwritten by each publish and only ever printed; the method returns nothing.
        boolean flag = true;
        for (String newAppName : newAppNames) {
        	// The try sits inside the loop, so a failure for one application still lets the others
        	// and the vgroup mapping below be published.
        	try {
	            String dataId = String.format("com.taobao.tddl.%s.properties",
	                    newAppName);
	            String context = String.format("ENABLE_TXC=true");
	            flag = env.publishSingle(dataId, "DEFAULT_GROUP", context);
	            System.out.println("dataid = " + dataId + " and value = " + context + " and flag = " + flag);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
        }

        // 设置分组信息到TXC_GROUP中
        try {
            String dataId = String.format("vgroup_mapping_%s",
                    instanceID);
            String context = txcServer;
            flag = env.publishSingle(dataId, "TXC_GROUP", context);
            System.out.println("dataid = " + dataId + " and value = " + context + " and flag = " + flag);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化或者增量修改TXC SERVER的配置
     * 
     * @param txcServerGroup      服务器集群名称,这个group名称是标识TXC-SERVER的一个逻辑名称，并不是真实的IP地址+端口
     * @param txcHostName1        TXC SERVER 实际IP地址
     * @param port1               TXC SERVER 实际端口
     * @param txcHostName2        TXC SERVER 实际IP地址
     * @param port2               TXC SERVER 实际端口
     * @param txcHostName3        TXC SERVER 实际IP地址
     * @param port3               TXC SERVER 实际端口
     * @param mid1                机器id, 如为null，此机器id默认赋值1
     * @param mid2                机器id, 如为null，此机器id默认赋值2
     * @param mid3                机器id, 如为null，此机器id默认赋值3
     * @param appendFlag          为True时增量修改，否则表示修改已有TXC SERVER的设置
     */
    public static void txcServerInit(DiamondEnv env, String txcServerGroup, String txcHostName1, int port1, String txcHostName2, int port2, String txcHostName3, int port3, Integer mid1, Integer mid2, Integer mid3, Boolean appendFlag) {
        // A HashMap, so the order in which entries are later published is unspecified.
        Map<String, String> TXC_GROUP = new HashMap<String, String>();

        boolean flag = true;

        // Keys embed host and port; if two of the three servers share both, their keys collide and
        // the later put overwrites the earlier one.
        TXC_GROUP.put(String.format("com.taobao.txc.server.group.%s.%d", txcHostName1, port1),
                String.format("%s", txcServerGroup));
        // nextnode links server 1 to 2, 2 to 3 and 3 to 1, each with its port plus 1000; host2
        // "h2" with port2 6666 gives "h2:7666".
        TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.nextnode", txcHostName1, port1),
                String.format("%s:%d", txcHostName2, port2 + 1000));

        // A null machine id defaults to the server's position, 1, 2 or 3.
        if (mid1 == null) {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName1, port1),
                    String.format("%d", 1));
        } else {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName1, port1),
                    String.format("%d", mid1));
        }

        TXC_GROUP.put(String.format("com.taobao.txc.server.group.%s.%d", txcHostName2, port2),
                String.format("%s", txcServerGroup));
        TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.nextnode", txcHostName2, port2),
                String.format("%s:%d", txcHostName3, port3 + 1000));

        if (mid2 == null) {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName2, port2),
                    String.format("%d", 2));
        } else {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName2, port2),
                    String.format("%d", mid2));
        }

        TXC_GROUP.put(String.format("com.taobao.txc.server.group.%s.%d", txcHostName3, port3),
                String.format("%s", txcServerGroup));
        TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.nextnode", txcHostName3, port3),
                String.format("%s:%d", txcHostName1, port1 + 1000));

        if (mid3 == null) {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName3, port3),
                    String.format("%d", 3));
        } else {
            TXC_GROUP.put(String.format("com.taobao.txc.server.%s.%d.mid", txcHostName3, port3),
                    String.format("%d", mid3));
        }

        // The vgroup mapping points the group name at itself.
        TXC_GROUP.put(String.format("vgroup_mapping_%s", txcServerGroup), String.format("%s", txcServerGroup));
        // 初始化完成

        if ((appendFlag == null) || (!appendFlag)) {
            String txcGroupList = String.format("com.taobao.txc.grouplist.%s", txcServerGroup);
            try {
                // If remove throws, flag keeps its earlier value and the line below prints that
                // instead.
                flag = env.remove(txcGroupList, "TXC_GROUP");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            System.out.println("txcGroupList:" + txcGroupList + " and flag = " + flag);
        }

        // Each entry is published on its own; after a failure, the printed flag is the result of
        // the previous publish.
        for (Map.Entry<String, String> entry : TXC_GROUP.entrySet()) {
            String dataId = entry.getKey();
            String context = entry.getValue();
            try {
                flag = env.publishSingle(dataId, "TXC_GROUP", context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            System.out.println("dataid = " + dataId + " and value = " + context + " and flag = " + flag);
        }
    }
}
