/*
 * Checks that a vgroup resolves to its server list through config files in a temporary directory:
 * vgroup_mapping_{vgroup} names the rgroup, and com.taobao.txc.grouplist.{rgroup} holds the
 * address. Setup writes the files, points diamond.local.dir at the directory and snapshots the
 * client's rgroup state. The test then checks the first address list, the rgroup bookkeeping and
 * that a rewritten grouplist reaches the watcher. Teardown puts the snapshot and the property
 * back.
 */
package com.taobao.txc.rpc.util;

import com.taobao.txc.rpc.impl.RpcClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Vgroup mapping from the Diamond stand-in's files: vgroup_mapping_{vgroup} names the rgroup,
 * com.taobao.txc.grouplist.{rgroup} lists the servers; a changed server list reaches the watcher.
 */
public class AddressManagerDiamondImplTest {

    private static final String VGROUP = "txc_mapping_test_vgroup";
    /**
     * Also the content of the vgroup mapping file, which is how the vgroup leads to this rgroup's
     * grouplist.
     */
    private static final String RGROUP = "txc_mapping_test_rgroup";
    private String oldDir;
    private File group;
    private RpcClient rpcClient;
    private List<String> oldRGroups;
    private Map<String, String> oldRGroupOfServer;

    @Before
    public void pointDiamondAtTempDir() throws Exception {
        // A fresh directory per run keeps files from earlier runs out of the lookup.
        File dir = Files.createTempDirectory("txc-vgroup-test").toFile();
        // Files are read as <dir>/<group>/<dataId>, so every config file goes under this group
        // directory.
        group = new File(dir, "TXC_GROUP");
        group.mkdirs();
        write("com.taobao.txc.rules.global", "txc.disable=false");
        write("vgroup_mapping_" + VGROUP, RGROUP);
        write("com.taobao.txc.grouplist." + RGROUP, "127.0.0.1:18091");
        // Saved before the override so restore can leave the JVM as it was.
        oldDir = System.getProperty("diamond.local.dir");
        System.setProperty("diamond.local.dir", dir.getPath());
        // the mapping is kept in the client's RpcClient; its earlier state is put back afterwards
        rpcClient = RpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
        // Copies, not references, because restore clears and refills these same collections in
        // place.
        oldRGroups = new ArrayList<String>(rpcClient.rGroupList);
        oldRGroupOfServer = new HashMap<String, String>(rpcClient.serverAddressToRGroupMap);
    }

    @After
    public void restore() {
        // Clear and refill happen under the list's own lock, so code that takes that lock never
        // sees it empty halfway through.
        synchronized (rpcClient.rGroupList) {
            rpcClient.rGroupList.clear();
            rpcClient.rGroupList.addAll(oldRGroups);
        }
        rpcClient.serverAddressToRGroupMap.clear();
        rpcClient.serverAddressToRGroupMap.putAll(oldRGroupOfServer);
        // System.setProperty rejects a null value, so an unset property must be cleared instead.
        if (oldDir == null) {
            System.clearProperty("diamond.local.dir");
        } else {
            System.setProperty("diamond.local.dir", oldDir);
        }
    }

    @Test
    public void resolvesVgroupToLoopbackServer() throws Exception {
        // Synchronized because notifications may come from another thread while the test reads the
        // list.
        final List<List<String>> lists = Collections.synchronizedList(new ArrayList<List<String>>());
        AddressManagerDiamondImpl manager = new AddressManagerDiamondImpl();
        manager.getAddressList(VGROUP, new AddressWatcher() {
            @Override
            public void onAddressListChanged(List<String> addressList) {
                // Copied so that later changes to the passed list cannot alter what was recorded.
                lists.add(new ArrayList<String>(addressList));
            }

            @Override
            public void onVipAddressBind(String serverAddress, String vipAddress) {
            }
        });
        // get(0) needs the first notification to have arrived before getAddressList returned;
        // otherwise it throws.
        assertEquals(Collections.singletonList("127.0.0.1:18091"), lists.get(0));
        assertEquals(RGROUP, rpcClient.rGroupList.getFirst());
        assertEquals(RGROUP, rpcClient.serverAddressToRGroupMap.get("127.0.0.1:18091"));

        write("com.taobao.txc.grouplist." + RGROUP, "127.0.0.1:18092");
        List<String> expected = Collections.singletonList("127.0.0.1:18092");
        // At most 300 waits of 100 ms, about 30 s, leaving early once the new list has been seen.
        for (int i = 0; i < 300 && !lists.contains(expected); i++) {
            Thread.sleep(100);
        }
        // The last notification, not just any, must carry the new address.
        assertEquals(expected, lists.get(lists.size() - 1));
    }

    private void write(String dataId, String content) throws Exception {
        // Files.write replaces an existing file's content, which is how the grouplist change is
        // made.
        Files.write(new File(group, dataId).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
