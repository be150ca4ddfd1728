package com.taobao.txc.client;

import com.taobao.txc.coordinator.TxcCoordinator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * One coordinator stand-in per test JVM, on a free loopback port, and the configuration that
 * points the client at it: in the Diamond stub's local directory (system property
 * diamond.local.dir), group TXC_GROUP, com.taobao.txc.rules.global marks it as a txc environment,
 * vgroup_mapping_{VGROUP} names the rgroup and com.taobao.txc.grouplist.{rgroup} lists
 * 127.0.0.1:{port}. The txc client is a singleton, so every test uses the same vgroup.
 */
public final class StandInCoordinator {
    public static final String APP_NAME = "txc_test_app";
    public static final String VGROUP = "txc_test_group";
    public static final String RGROUP = "txc_test_rgroup";

    private static TxcCoordinator coordinator;

    private StandInCoordinator() {
    }

    /**
     * Synchronized and lazy, so the first caller writes the configuration and starts the
     * coordinator, and every later caller gets the same instance.
     */
    public static synchronized TxcCoordinator get() throws Exception {
        if (coordinator == null) {
            int port;
            // Port 0 lets the system pick a free port, and the socket is closed so the coordinator
            // can bind that port.
            ServerSocket socket = new ServerSocket(0);
            try {
                port = socket.getLocalPort();
            } finally {
                socket.close();
            }
            // An already set directory is reused, so the files land where the Diamond stub reads.
            String dir = System.getProperty("diamond.local.dir");
            if (dir == null) {
                dir = Files.createTempDirectory("txc-diamond").toString();
                System.setProperty("diamond.local.dir", dir);
            }
            File group = new File(dir, "TXC_GROUP");
            group.mkdirs();
            // the global rule marks the local Diamond as a txc environment
            write(new File(group, "com.taobao.txc.rules.global"), "txc.disable=false");
            // The client resolves the address in two steps: the vgroup maps to the rgroup, and the
            // rgroup's grouplist holds the address.
            write(new File(group, "vgroup_mapping_" + VGROUP), RGROUP);
            write(new File(group, "com.taobao.txc.grouplist." + RGROUP), "127.0.0.1:" + port);
            // Started on the same port that was written into the grouplist.
            coordinator = TxcCoordinator.start(port);
        }
        return coordinator;
    }

    private static void write(File file, String content) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
