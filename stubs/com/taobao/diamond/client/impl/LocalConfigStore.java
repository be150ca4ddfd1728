/*
 * STUB (part of the Diamond client stand-in, see DiamondEnv): there is no Diamond server here, so
 * every DiamondEnv reads and writes one local directory.
 *
 * Directory: system property "diamond.local.dir"; default "${user.home}/.txc/diamond".
 * Files:     <dir>/<group>/<dataId>            content of dataId in group (UTF-8 text)
 *            <dir>/<group>/<dataId>.aggr/<datumId>   one datum of an aggregated dataId; the
 *            dataId file is rewritten as the datums' contents, one per line, in datumId order.
 * A missing file means "no such config" (getConfig returns null).
 * Listeners: a daemon thread polls the watched files every "diamond.local.poll.ms" milliseconds
 * (default 1000) and tells each listener the new content (null when the file was removed).
 */
package com.taobao.diamond.client.impl;

import com.taobao.diamond.manager.ManagerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class LocalConfigStore {

    public static final String DIR_PROPERTY = "diamond.local.dir";
    public static final String POLL_PROPERTY = "diamond.local.poll.ms";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final LocalConfigStore INSTANCE = new LocalConfigStore();

    /** watched key -> listeners and the content they last saw */
    private final Map<String, Watch> watches = new ConcurrentHashMap<String, Watch>();
    private volatile Thread poller;

    private static final class Watch {
        final String dataId;
        final String group;
        final List<ManagerListener> listeners = new CopyOnWriteArrayList<ManagerListener>();
        volatile String lastContent;

        Watch(String dataId, String group, String lastContent) {
            this.dataId = dataId;
            this.group = group;
            this.lastContent = lastContent;
        }
    }

    private LocalConfigStore() {
    }

    public static LocalConfigStore getInstance() {
        return INSTANCE;
    }

    public static File baseDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.trim().isEmpty()) {
            dir = System.getProperty("user.home") + File.separator + ".txc" + File.separator + "diamond";
        }
        return new File(dir.trim());
    }

    private static String safe(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    public static File fileOf(String dataId, String group) {
        return new File(new File(baseDir(), safe(group)), safe(dataId));
    }

    private static File aggrDirOf(String dataId, String group) {
        return new File(new File(baseDir(), safe(group)), safe(dataId) + ".aggr");
    }

    private static void checkKey(String dataId, String group) {
        if (dataId == null || dataId.trim().isEmpty() || group == null || group.trim().isEmpty()) {
            throw new IllegalArgumentException("dataId and group must not be blank: " + dataId + "/" + group);
        }
    }

    private static String readFile(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create directory " + parent);
        }
        // Written to a temporary file and renamed, so a reader never sees half a file.
        File tmp = new File(parent, file.getName() + ".tmp" + Thread.currentThread().getId());
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(content.getBytes(UTF8));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot write " + file);
            }
        }
    }

    /**
     * Content of dataId/group, or null when there is none.
     */
    public String read(String dataId, String group) throws IOException {
        checkKey(dataId, group);
        return readFile(fileOf(dataId, group));
    }

    public synchronized boolean write(String dataId, String group, String content) {
        checkKey(dataId, group);
        if (content == null) {
            return false;
        }
        try {
            writeFile(fileOf(dataId, group), content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean delete(String dataId, String group) {
        checkKey(dataId, group);
        File file = fileOf(dataId, group);
        return !file.exists() || file.delete();
    }

    public synchronized boolean writeDatum(String dataId, String group, String datumId, String content) {
        checkKey(dataId, group);
        if (datumId == null || datumId.isEmpty() || content == null) {
            return false;
        }
        try {
            writeFile(new File(aggrDirOf(dataId, group), safe(datumId)), content);
            return mergeDatums(dataId, group);
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean deleteDatum(String dataId, String group, String datumId) {
        checkKey(dataId, group);
        if (datumId == null || datumId.isEmpty()) {
            return false;
        }
        File datum = new File(aggrDirOf(dataId, group), safe(datumId));
        if (datum.exists() && !datum.delete()) {
            return false;
        }
        try {
            return mergeDatums(dataId, group);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rewrites the dataId file from its datums (one per line, by datumId); no datum left removes
     * it.
     */
    private boolean mergeDatums(String dataId, String group) throws IOException {
        File dir = aggrDirOf(dataId, group);
        String[] names = dir.isDirectory() ? dir.list() : null;
        List<String> datums = new ArrayList<String>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.contains(".tmp")) {
                    continue;
                }
                String c = readFile(new File(dir, name));
                if (c != null) {
                    datums.add(c);
                }
            }
        }
        File file = fileOf(dataId, group);
        if (datums.isEmpty()) {
            return !file.exists() || file.delete();
        }
        StringBuilder sb = new StringBuilder();
        for (String c : datums) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(c);
        }
        writeFile(file, sb.toString());
        return true;
    }

    private static String key(String dataId, String group) {
        return group + "\u0001" + dataId;
    }

    /**
     * Watches dataId/group; the listener is told of contents that differ from the one at the time
     * of the first registration on that key.
     */
    public void addListener(String dataId, String group, ManagerListener listener) {
        checkKey(dataId, group);
        if (listener == null) {
            return;
        }
        String k = key(dataId, group);
        Watch watch;
        synchronized (watches) {
            watch = watches.get(k);
            if (watch == null) {
                String current = null;
                try {
                    current = read(dataId, group);
                } catch (IOException ignore) {
                }
                watch = new Watch(dataId, group, current);
                watches.put(k, watch);
            }
        }
        if (!watch.listeners.contains(listener)) {
            watch.listeners.add(listener);
        }
        startPoller();
    }

    public void removeListener(String dataId, String group, ManagerListener listener) {
        checkKey(dataId, group);
        String k = key(dataId, group);
        synchronized (watches) {
            Watch watch = watches.get(k);
            if (watch != null) {
                watch.listeners.remove(listener);
                if (watch.listeners.isEmpty()) {
                    watches.remove(k);
                }
            }
        }
    }

    private void startPoller() {
        if (poller != null) {
            return;
        }
        synchronized (this) {
            if (poller != null) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(pollInterval());
                        } catch (InterruptedException e) {
                            return;
                        }
                        checkChanges();
                    }
                }
            }, "diamond-local-poller");
            t.setDaemon(true);
            t.start();
            poller = t;
        }
    }

    private static long pollInterval() {
        try {
            long v = Long.parseLong(System.getProperty(POLL_PROPERTY, "1000").trim());
            return v > 0 ? v : 1000;
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * One pass over the watched keys; runs on the poll thread, callable directly to check at once.
     */
    public void checkChanges() {
        for (Watch watch : new ArrayList<Watch>(watches.values())) {
            String content;
            try {
                content = read(watch.dataId, watch.group);
            } catch (IOException e) {
                continue;
            }
            String last = watch.lastContent;
            if (content == null ? last == null : content.equals(last)) {
                continue;
            }
            watch.lastContent = content;
            for (final ManagerListener listener : watch.listeners) {
                notifyListener(listener, content);
            }
        }
    }

    private static void notifyListener(final ManagerListener listener, final String content) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    listener.receiveConfigInfo(content);
                } catch (Throwable t) {
                    System.err.println("diamond listener failed: " + t);
                }
            }
        };
        Executor executor = null;
        try {
            executor = listener.getExecutor();
        } catch (Throwable ignore) {
        }
        if (executor != null) {
            executor.execute(job);
        } else {
            job.run();
        }
    }
}
