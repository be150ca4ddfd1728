/*
 * Starts ConfigServer on a port the system picks and switches TxcConfigHolder to console mode,
 * then reads and publishes values through the holder. The class setup writes three files under
 * TXC_GROUP in a temporary directory: a global rule, a vgroup rule and DATA_ID with content v1. It
 * then sets diamond.local.dir and txc.configserver.url. The earlier directory and console flag are
 * saved so the class teardown can put them back. All three tests share this setup because it runs
 * once per class, not once per test.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.util.http.ConfigFiles;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.configserver.ConfigServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Console path of TxcConfigHolder, against the config server stand-in on a free loopback port
 * (txc.configserver.url): a value read over HTTP, then a value published through the holder
 * reaches a listener by the console's long poll.
 */
public class ConsoleConfigChangeTest {

    /**
     * Also the file name under TXC_GROUP; it starts as v1, and publishedValueReachesListener
     * changes it to v2.
     */
    private static final String DATA_ID = "txc.test.console.change";
    private static final String VGROUP = "txc_test_group";
    private static String oldDir;
    /**
     * The console flag found before setup, restored in teardown so other test classes in the same
     * JVM see their own mode.
     */
    private static boolean oldConsole;
    private static ConfigServer server;

    @BeforeClass
    public static void startConsoleStandIn() throws Exception {
        File dir = Files.createTempDirectory("txc-console-test").toFile();
        File group = new File(dir, "TXC_GROUP");
        group.mkdirs();
        // The global file defines txc.test.global.rule=on and the vgroup file below does not,
        // which is the gap ruleLeftOutOfVgroupTakesGlobalValue relies on.
        Files.write(new File(group, "com.taobao.txc.rules.global").toPath(),
                "txc.disable=false\ntxc.test.global.rule=on".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(group, "com.taobao.txc.rules." + VGROUP).toPath(),
                "txc.test.other.rule=1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(group, DATA_ID).toPath(), "v1".getBytes(StandardCharsets.UTF_8));
        // Saved so teardown can restore it, or clear it if it was unset.
        oldDir = System.getProperty("diamond.local.dir");
        System.setProperty("diamond.local.dir", dir.getPath());
        // Port 0 lets the system choose a free port; getUrl then reports the one chosen.
        server = ConfigServer.start(0);
        // read when the console client is created (once per JVM)
        System.setProperty("txc.configserver.url", server.getUrl());
        oldConsole = TxcConfigHolder.isConsoleConfig();
        TxcConfigHolder.setConsoleConfig(true);
    }

    @AfterClass
    public static void stopConsoleStandIn() {
        TxcConfigHolder.setConsoleConfig(oldConsole);
        server.stop();
        // System.setProperty rejects a null value, so an earlier unset property is cleared
        // instead.
        if (oldDir == null) {
            System.clearProperty("diamond.local.dir");
        } else {
            System.setProperty("diamond.local.dir", oldDir);
        }
    }

    /**
     * The local cache the console client falls back to when the console cannot be reached.
     */
    @Test
    public void localCacheReadsBackWhatWasWritten() throws Exception {
        String content = "txc.a=1\ntxc.b=2";
        // writeConfig must report success before the read-back is compared.
        assertTrue(ConfigFiles.writeConfig("txc_test_cache", DATA_ID, content));
        try {
            assertEquals(content, ConfigFiles.readConfig("txc_test_cache", DATA_ID));
        } finally {
            // Files.delete throws if the file is absent, so this also fails the test when the
            // cache was written somewhere other than .txc/<group>/<dataId> under the user's home.
            Files.delete(new File(System.getProperty("user.home"), ".txc/txc_test_cache/" + DATA_ID).toPath());
        }
    }

    @Test
    public void ruleLeftOutOfVgroupTakesGlobalValue() {
        final List<String> received = new CopyOnWriteArrayList<String>();
        // The callback must run before getRuleDynamic returns: received is checked at once, with
        // no wait, and must hold exactly one value.
        TxcConfigHolder.getInstance().getRuleDynamic("txc.test.global.rule", VGROUP, new IConfigCallback() {
            @Override
            public void callback(String content) {
                received.add(content);
            }
        });
        assertEquals(Arrays.asList("on"), received);
    }

    @Test
    public void publishedValueReachesListener() throws Exception {
        // Fails if another class left console mode switched off in this JVM.
        assertTrue(TxcConfigHolder.isConsoleConfig());
        TxcConfigHolder holder = TxcConfigHolder.getInstance();
        // v1 is the content written in setup, now read over HTTP from the server.
        assertEquals("v1", holder.getConfig(DATA_ID, "TXC_GROUP"));

        final List<String> received = new CopyOnWriteArrayList<String>();
        ITxcManagerListener listener = new ITxcManagerListener() {
            @Override
            public Executor getExecutor() {
                return null;
            }

            @Override
            public void receiveConfigInfo(String configInfo) {
                received.add(configInfo);
            }
        };
        holder.addListener(DATA_ID, "TXC_GROUP", listener);
        try {
            // putSingle must report success before the test starts waiting for the listener.
            assertTrue(holder.putSingle(DATA_ID, "TXC_GROUP", "v2",
                    new HttpSecurity("ak", "txc_test_app", "txc_test_group", null)));
            // the console's long poll starts 5 s after the client is created
            for (int i = 0; i < 600 && !received.contains("v2"); i++) {
                Thread.sleep(100);
            }
            assertTrue("listener got " + received, received.contains("v2"));
            // Once the listener has v2, a plain read through the holder must return it too.
            assertEquals("v2", holder.getConfig(DATA_ID, "TXC_GROUP"));
        } finally {
            // Removed in finally so the listener does not outlive this test, even when an
            // assertion fails.
            holder.removeListener(DATA_ID, "TXC_GROUP", listener);
        }
    }
}
