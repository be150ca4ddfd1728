/*
 * Points diamond.local.dir at a new temporary directory before each test and restores the earlier
 * value after. Each test then changes files under TXC_GROUP and waits for listeners to receive the
 * new content. One test goes through TxcConfigHolder with console mode off. The other registers
 * two ConfigListener recorders directly on ConfigService.defaultService and removes one of them
 * before the file changes. Both tests wait in 100 ms steps, up to 300 rounds, because the change
 * is picked up by polling rather than at once.
 */
package com.taobao.txc.common.config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Diamond path of TxcConfigHolder: the Diamond stand-in's file (diamond.local.dir/TXC_GROUP/dataId)
 * is read, and a changed file reaches a listener added through the holder.
 */
public class DiamondConfigChangeTest {

    private static final String DATA_ID = "txc.test.diamond.change";
    /**
     * A data id of its own, so the listener in changedFileReachesListener never sees this file
     * change.
     */
    private static final String REMOVE_ID = "txc.test.diamond.remove";
    private String oldDir;
    private File group;

    @Before
    public void pointDiamondAtTempDir() throws Exception {
        // Runs before every test, so each test gets fresh files starting at v1.
        File dir = Files.createTempDirectory("txc-diamond-test").toFile();
        group = new File(dir, "TXC_GROUP");
        group.mkdirs();
        // the global rule marks the local Diamond as a txc environment
        write("com.taobao.txc.rules.global", "txc.disable=false");
        write(DATA_ID, "v1");
        oldDir = System.getProperty("diamond.local.dir");
        System.setProperty("diamond.local.dir", dir.getPath());
    }

    @After
    public void restoreDiamondDir() {
        if (oldDir == null) {
            System.clearProperty("diamond.local.dir");
        } else {
            System.setProperty("diamond.local.dir", oldDir);
        }
    }

    @Test
    public void changedFileReachesListener() throws Exception {
        // The holder must be in Diamond mode; this fails if another class left console mode on.
        assertFalse(TxcConfigHolder.isConsoleConfig());
        TxcConfigHolder holder = TxcConfigHolder.getInstance();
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
            write(DATA_ID, "v2");
            // Up to about 30 s, in 100 ms steps.
            for (int i = 0; i < 300 && !received.contains("v2"); i++) {
                Thread.sleep(100);
            }
            assertTrue("listener got " + received, received.contains("v2"));
            // A plain read through the holder must also return the new content.
            assertEquals("v2", holder.getConfig(DATA_ID, "TXC_GROUP"));
        } finally {
            holder.removeListener(DATA_ID, "TXC_GROUP", listener);
        }
    }

    @Test
    public void removedListenerHearsNoMoreChanges() throws Exception {
        final List<String> removed = new CopyOnWriteArrayList<String>();
        final List<String> kept = new CopyOnWriteArrayList<String>();
        ConfigListener removedListener = recorder(removed);
        ConfigListener keptListener = recorder(kept);
        ConfigService service = ConfigService.defaultService;
        // Both recorders are registered before either is removed, so the removal happens while two
        // listeners share this data id.
        service.addListener(REMOVE_ID, "TXC_GROUP", removedListener);
        service.addListener(REMOVE_ID, "TXC_GROUP", keptListener);
        try {
            service.removeListener(REMOVE_ID, "TXC_GROUP", removedListener);
            // The file changes only after the removal, so the poll that finds v2 should reach only
            // the kept listener.
            write(REMOVE_ID, "v2");
            for (int i = 0; i < 300 && !kept.contains("v2"); i++) {
                Thread.sleep(100);
            }
            // both are told by the same poll, the removed one first had it stayed
            assertTrue("kept listener got " + kept, kept.contains("v2"));
            // Checked only after kept has v2, so the poll that would have told the removed
            // listener has already run.
            assertTrue("removed listener got " + removed, removed.isEmpty());
        } finally {
            service.removeListener(REMOVE_ID, "TXC_GROUP", keptListener);
        }
    }

    private static ConfigListener recorder(final List<String> received) {
        return new ConfigListener() {
            @Override
            public Executor getExecutor() {
                // No executor is supplied for delivery.
                return null;
            }

            @Override
            public void receiveConfig(String config) {
                received.add(config);
            }
        };
    }

    private void write(String dataId, String content) throws Exception {
        // Files.write with no options creates or truncates the file, so it holds exactly content
        // afterwards.
        Files.write(new File(group, dataId).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
