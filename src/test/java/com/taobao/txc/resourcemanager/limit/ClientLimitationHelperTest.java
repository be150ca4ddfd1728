/*
 * Drives the singleton ClientLimitationHelper with one BeginMessage. A TxcException carrying the
 * limit text goes into handleException, which must hand it back, and handleMessage must then
 * refuse the same begin with that text until the periodic cleanup lets it through again. Before
 * each test the system property diamond.local.dir is pointed at a fresh temporary directory
 * holding TXC_GROUP/com.taobao.txc.rules.global with txc.disable=false, and after each test the
 * previous value is put back.
 */
package com.taobao.txc.resourcemanager.limit;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The built fast-fail guard: a "begin txc too frequently" refusal makes the next request fail at
 * once, and the guard's cleanup clears it again.
 */
public class ClientLimitationHelperTest {

    /**
     * The asserts compare whole messages, so both the rethrown refusal and the fast failure must
     * carry exactly this text.
     */
    private static final String TOO_FREQUENTLY = "begin txc too frequently";
    /**
     * Holds the property's value before the test, or null if it was unset; restoreDiamondDir uses
     * null to choose between clearing and resetting it.
     */
    private String oldDir;

    @Before
    public void pointDiamondAtTempDir() throws Exception {
        // alarms of the guard are published through the config holder
        File dir = Files.createTempDirectory("txc-limit-test").toFile();
        File group = new File(dir, "TXC_GROUP");
        group.mkdirs();
        Files.write(new File(group, "com.taobao.txc.rules.global").toPath(),
                "txc.disable=false".getBytes(StandardCharsets.UTF_8));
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
    public void refusalTripsAndCleanupClears() throws Exception {
        ClientLimitationHelper guard = ClientLimitationHelper.getInstance();
        BeginMessage begin = new BeginMessage();

        // the cleanup runs every 100 ms, so a mark may be cleared before it is checked: try again
        boolean tripped = false;
        // Runs up to 50 rounds of refuse-then-probe and stops at the first round whose probe
        // throws, so a single tripped round is enough even if the cleanup emptied the mark in the
        // others.
        for (int i = 0; i < 50 && !tripped; i++) {
            try {
                guard.handleException(begin, new TxcException(TOO_FREQUENTLY));
                fail("handleException always throws");
            } catch (TxcException refused) {
                assertEquals(TOO_FREQUENTLY, refused.getMessage());
            }
            try {
                // If the mark was already cleared, this returns normally and the loop tries
                // another round.
                guard.handleMessage(begin);
            } catch (TxcException fastFailed) {
                assertEquals(TOO_FREQUENTLY, fastFailed.getMessage());
                tripped = true;
            }
        }
        assertTrue("a refused begin must make the next one fail fast", tripped);

        boolean cleared = false;
        // Makes up to 300 probes 100 ms apart, about 30 seconds in all; the first probe that
        // returns without throwing ends the wait.
        for (int i = 0; i < 300 && !cleared; i++) {
            try {
                guard.handleMessage(begin);
                cleared = true;
            } catch (TxcException stillLimited) {
                Thread.sleep(100);
            }
        }
        assertTrue("the cleanup must clear the mark", cleared);
    }
}
