/*
 * Collects transaction ids per server address and regularly appends them to daily index files
 * split into 16 buckets under user.home/logs/txc/analyze/index. begin puts each xid into a bounded
 * per-server queue and, on its first enabled call, starts a two-thread scheduler. A flush task
 * drains the queues into bucket files every 60 seconds. An hourly task closes streams for older
 * days and, at set hours, deletes old index files. Open streams are cached in indexFileMap by full
 * path and reused across flushes, and the queues are shared between begin and the flush task, with
 * xlock guarding the map that holds them.
 */
package com.taobao.txc.common.analyze;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.util.CommandStreamReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class AnalyzeLoggerIndex {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * 真实的索引文件名为 ${INDEX_BUCKET}/index.*
     */
    private static int INDEX_BUCKET = 16;

    /**
     * 缓存的事务标识最大个数
     */
    private static int maxCachedNumber = 200000;

    /**
     * Prefix of each index line, the flush time in the form "HH:mm:ss ".
     */
    private SimpleDateFormat recordPrefixDateFormat = new SimpleDateFormat("HH:mm:ss ");
    /**
     * Date suffix that gives each day its own index file; its 11-character pattern length is also
     * used to cut the date back out of a path during cleanup.
     */
    private SimpleDateFormat indexFileSufffixDateFormat = new SimpleDateFormat(".yyyy-MM-dd");

    /**
     * Keyed by full index file path; each stream stays open until cleanUselessFileOutputStream
     * removes it.
     */
    private ConcurrentHashMap<String, IndexFileOutPutStream> indexFileMap = new ConcurrentHashMap<String, IndexFileOutPutStream>(
        INDEX_BUCKET * 3);

    /**
     * One reusable buffer per bucket, created on the first flush that has a usable directory; each
     * buffer is emptied after writing, so it only ever holds one server's ids from one flush.
     */
    private StringBuilder[] stringBuilders;

    private ScheduledExecutorService executorService;
    /**
     * Guards creation of per-server queues and the copy of allCachedXids taken by flushXids.
     */
    private ReentrantLock xlock = new ReentrantLock();
    /**
     * 缓存的事务ID
     */
    private HashMap<String, LinkedBlockingQueue<String>> allCachedXids =
        new HashMap<String, LinkedBlockingQueue<String>>();

    private String indexPath;

    /**
     * Falls back to /home/admin when user.home is empty. A failed mkdirs or a non-directory path
     * is only logged, and flushXids then discards queued ids while the path stays unusable.
     */
    public AnalyzeLoggerIndex() {
        String userHome = System.getProperty("user.home");
        if (StringUtils.isEmpty(userHome)) {
            userHome = "/home/admin";
        }
        indexPath =
            userHome + File.separator + "logs" + File.separator + "txc" + File.separator + "analyze" + File.separator
                + "index";

        File path = new File(indexPath);
        if (path.exists()) {
            if (!path.isDirectory()) {
                logger.error(null, "the analyze index directory is invalid - " + path.getAbsolutePath());
            }
        } else {
            if (!path.mkdirs()) {
                logger.error(null, "failed to create the analyze index directory - " + path.getAbsolutePath());
            }
        }
    }


    /**
     * Append-mode stream for one index file, opened lazily so that no file is created until a
     * record is written to it.
     */
    private class IndexFileOutPutStream {
        private String path;
        private FileOutputStream fos;

        public IndexFileOutPutStream(String path) {
            this.path = path;
        }

        public void write(byte[] record) {
            // On first write this creates the parent directories and the file. If creating or
            // opening fails, the record is dropped and fos stays null, so the next write tries
            // again.
            if (fos == null) {
                File file = new File(path);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        logger.error(null, "failed to create analyze index file " + path, e);
                        return;
                    }
                }
                try {
                    fos = new FileOutputStream(file, true);
                } catch (FileNotFoundException e) {
                    return;
                }
            }
            try {
                fos.write(record);
            } catch (IOException e) {
                logger.error(null, "failed to write", e);
            }
        }

        public void close() {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Does nothing while analysis is disabled. The scheduler is created once under a
     * double-checked lock: the flush first runs after 10 s and then 60 s after each run ends, and
     * clean runs every hour starting one hour in.
     */
    void begin(final String xid) {
        if (!AnalyzeLogger.getInstance().isEnabled()) {
            return;
        }

        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    executorService = Executors.newScheduledThreadPool(2);
                    executorService.scheduleWithFixedDelay(new Runnable() {
                        public void run() {
                            flushXids();
                        }
                    }, 10L, 60L, TimeUnit.SECONDS);

                    //定时的 小时任务 , 每次执行 依据时间 判断哪些任务执行
                    executorService.scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            clean();
                        }
                    }, 1L, 1L, TimeUnit.HOURS);
                }
            }
        }

        // The queue is looked up first without the lock, then checked again under xlock, so two
        // threads that see a new server end up sharing one queue.
        String serverAddr = TxcXID.getServerAddress(xid);
        LinkedBlockingQueue<String> cachedXids = allCachedXids.get(serverAddr);
        if (cachedXids == null) {
            xlock.lock();
            try {
                cachedXids = allCachedXids.get(serverAddr);
                if (cachedXids == null) {
                    cachedXids = new LinkedBlockingQueue<String>(maxCachedNumber);
                    allCachedXids.put(serverAddr, cachedXids);
                }
            } finally {
                xlock.unlock();
            }
        }
        // When the queue already holds maxCachedNumber ids, offer returns false without blocking
        // and this xid never reaches the index.
        cachedXids.offer(xid);
    }

    private void writeIndex(String indexFileName, String record) {
        // putIfAbsent followed by get makes concurrent callers for the same path write through the
        // one stream that won the insert; write errors are only logged.
        IndexFileOutPutStream ifos = indexFileMap.get(indexFileName);
        if (ifos == null) {
            indexFileMap.putIfAbsent(indexFileName, new IndexFileOutPutStream(indexFileName));
            ifos = indexFileMap.get(indexFileName);
        }
        try {
            ifos.write(record.getBytes("utf-8"));
        } catch (Exception e) {
            logger.error("IO failed", "can't write to file " + indexFileName, e);
        }
    }

    private void flushXids() {
        HashMap<String, LinkedBlockingQueue<String>> allCachedXids;
        xlock.lock();
        try {
            // The map is copied under the lock so that begin can add servers while files are
            // written; the queues themselves stay shared with begin.
            allCachedXids = new HashMap<String, LinkedBlockingQueue<String>>(this.allCachedXids);
        } finally {
            xlock.unlock();
        }
        if (allCachedXids.size() == 0) {
            return;
        }
        File indexFilePath = new File(indexPath);
        // Without a usable index directory the queued ids are thrown away, so the queues do not
        // stay full and reject new ids.
        if (!indexFilePath.exists() || !indexFilePath.isDirectory()) {
            for (String serverAddr : allCachedXids.keySet()) {
                LinkedBlockingQueue<String> cachedXids = allCachedXids.get(serverAddr);
                if (cachedXids == null) {
                    continue;
                }
                cachedXids.clear();
            }
        } else {
            if (stringBuilders == null) {
                stringBuilders = new StringBuilder[INDEX_BUCKET];
                for (int i = 0; i < INDEX_BUCKET; i++) {
                    stringBuilders[i] = new StringBuilder(8000);
                }
            }
            Date curDate = new Date();
            String recordPrefix = recordPrefixDateFormat.format(curDate);
            String indexFileSuffix = indexFileSufffixDateFormat.format(curDate);
            for (String serverAddr : allCachedXids.keySet()) {
                // Colons become underscores to make a directory name, for example host:8091 gives
                // host_8091.
                String serverAddrPath = serverAddr.replace(':', '_');
                LinkedBlockingQueue<String> cachedXids = allCachedXids.get(serverAddr);
                if (cachedXids == null) {
                    continue;
                }
                // Only the ids present now are drained; ids added during the loop wait for the
                // next flush.
                int len = cachedXids.size();
                if (len == 0) {
                    continue;
                }
                for (int i = 0; i < len; i++) {
                    String xid = cachedXids.poll();
                    if (xid == null) {
                        break;
                    }
                    long tid = TxcXID.getTransactionId(xid);
                    // Each id goes to the bucket tid mod 16. For example, tids 35 and 51 both land
                    // in bucket 3 and form the line "14:05:09 35 51": the first id gets the time
                    // prefix and later ids a leading space.
                    int idx = (int)(tid % INDEX_BUCKET);
                    if (stringBuilders[idx].length() == 0) {
                        stringBuilders[idx].append(recordPrefix).append(tid);
                    } else {
                        stringBuilders[idx].append(' ').append(tid);
                    }
                }
                for (int idx = 0; idx < INDEX_BUCKET; idx++) {
                    StringBuilder sb = stringBuilders[idx];
                    if (sb.length() == 0) {
                        continue;
                    }
                    sb.append('\n');
                    //index文件的文件名 ip_port/tid%16/index
                    String indexFile = String.format("%s%s%s%s%02d%sindex%s", indexPath, File.separator, serverAddrPath,
                        File.separator, idx, File.separator, indexFileSuffix);
                    writeIndex(indexFile, sb.toString());
                    // Cleared so the next server's ids start a fresh line with their own prefix.
                    sb.setLength(0);
                }
            }
        }

    }

    private void clean() {
        // Both steps are called every hour, but each acts only at its own hours; retention days
        // come from configuration.
        int historyDays = TxcConfigHolder.getInstance().getAnalyzeClean();
        cleanUselessFileOutputStream();
        cleanUselessIndexFiles(historyDays);
    }

    private void cleanUselessFileOutputStream() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Acts only during hours 1 and 3 of the day.
        if (hour != 1 && hour != 3) {
            return;
        }
        // Streams whose file date is earlier than yesterday are closed and removed; for example, a
        // run on the 10th closes files dated the 8th and keeps the 9th open.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String endDatePrefix = indexFileSufffixDateFormat.format(calendar.getTime());
        Set<String> indexFileNames = indexFileMap.keySet();
        for (String indexFileName : indexFileNames) {
            // The last 11 characters of the path are the date suffix, and because the format is
            // fixed, plain string comparison orders them by date.
            String fileDate = indexFileName.substring(indexFileName.length() - indexFileSufffixDateFormat.toPattern().length());
            if (fileDate.compareTo(endDatePrefix) < 0) {
                IndexFileOutPutStream fos = indexFileMap.remove(indexFileName);
                fos.close();
            }
        }

    }

    private void cleanUselessIndexFiles(int historyDays) {
        // A retention below one day turns deletion off.
        if (historyDays < 1) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Acts only during hours 5 and 21 of the day.
        if (hour != 5 && hour != 21) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Builds a find command that deletes index.* files under indexPath by modification age;
        // for example, historyDays 7 gives -mtime +7, which matches files more than 7 full days
        // old in find's counting.
        sb.append("find ").append(indexPath).append(" -mtime +").append(historyDays);
        sb.append(" -name 'index.*' -type f -delete");
        CommandStreamReader commandStreamReader = new CommandStreamReader();
        try {
            commandStreamReader.execute(new String[]{"/bin/sh", "-c", sb.toString()}, null);
            // The error stream is read with a 10000 ms limit so its output can be logged. Failures
            // only produce a warning, and the process is destroyed in every case.
            String res = commandStreamReader.readContent(CommandStreamReader.StreamType.ERROR_STREAM, 10000L);
            logger.info(String.format("clean index files done. cmd:[%s] res:[%s]", sb.toString(), res));
        } catch (Exception e) {
            logger.warn("clean index files failed. " + e.getMessage());
        } finally {
            commandStreamReader.destroy();
        }
    }

}
