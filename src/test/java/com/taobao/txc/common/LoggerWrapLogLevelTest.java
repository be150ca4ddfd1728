/*
 * Points diamond.local.dir at a fresh temporary directory and writes two rules files there: the
 * global one and the one for the holder's group, both at INFO. The old property value is restored
 * after the test. The test rewrites the group's file to DEBUG and then to WARN, polling up to 30 s
 * each time until the shared LoggerInit.logger reflects the level. The finally block writes INFO
 * back and waits for it, so the logger is left at INFO.
 */
package com.taobao.txc.common;

import com.taobao.txc.common.config.TxcConfigHolder;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Log-level change: the rule txc.log.level of the holder's group (the global rules when no group
 * is set), changed in the Diamond stand-in's file, is applied to the txc logger by LoggerWrap's
 * dynamic log-level callback.
 */
public class LoggerWrapLogLevelTest {

    private String oldDir;
    private File rules;

    @Before
    public void pointDiamondAtTempDir() throws Exception {
        File dir = Files.createTempDirectory("txc-loglevel-test").toFile();
        File group = new File(dir, "TXC_GROUP");
        group.mkdirs();
        String vgroup = TxcConfigHolder.getGroup();
        // With no group set, rules points at the global file itself, so the two writes below then
        // hit the same file.
        rules = new File(group, "com.taobao.txc.rules." + (StringUtils.isEmpty(vgroup) ? "global" : vgroup));
        Files.write(new File(group, "com.taobao.txc.rules.global").toPath(),
                "txc.disable=false\ntxc.log.level=INFO".getBytes(StandardCharsets.UTF_8));
        write("txc.disable=false\ntxc.log.level=INFO");
        // The previous value is saved before it is overwritten, so restoreDiamondDir can put it
        // back or clear it.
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
    public void changedRuleSetsLoggerLevel() throws Exception {
        LoggerWrap logger = LoggerInit.logger;
        logger.getDynamicLogLevel();
        try {
            write("txc.disable=false\ntxc.log.level=DEBUG");
            // 300 tries of 100 ms bound the wait at 30 s; the loop stops early once debug is on.
            for (int i = 0; i < 300 && !logger.isDebugEnabled(); i++) {
                Thread.sleep(100);
            }
            assertTrue(logger.isDebugEnabled());

            write("txc.disable=false\ntxc.log.level=WARN");
            // WARN is detected by isInfoEnabled turning false, since INFO is the level just below
            // WARN.
            for (int i = 0; i < 300 && logger.isInfoEnabled(); i++) {
                Thread.sleep(100);
            }
            assertFalse(logger.isInfoEnabled());
        } finally {
            write("txc.disable=false\ntxc.log.level=INFO");
            // Waits for exactly INFO: info enabled and debug disabled.
            for (int i = 0; i < 300 && !(logger.isInfoEnabled() && !logger.isDebugEnabled()); i++) {
                Thread.sleep(100);
            }
        }
    }

    private void write(String content) throws Exception {
        Files.write(rules.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
