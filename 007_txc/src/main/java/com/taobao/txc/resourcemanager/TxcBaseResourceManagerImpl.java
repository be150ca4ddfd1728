/*
 * Base resource-manager implementation that keeps a process-wide registry of managers by name and
 * sends branch registration and status reports through a client message sender. A static block
 * checks whether Seata's ResourceManager class is on the classpath, and that decides what the "at"
 * name resolves to. register builds a RegisterMessage, passes it through ClientLimitationHelper
 * and sends it with a 3000 timeout; any failure becomes branch id 0 instead of an exception.
 * reportStatus retries on TxcException up to reportRetryTime extra times. cleanOldTxcLog shells
 * out to find and rm to delete old log files under the user's home.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.util.CommandStreamReader;
import com.taobao.txc.resourcemanager.limit.ClientLimitationHelper;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.resourcemanager.rt.RtResourceManager;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public abstract class TxcBaseResourceManagerImpl implements ResourceManager {
    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * A plain HashMap shared by every subclass. Writes happen under the class lock, but the first
     * lookup in getInstance reads without it.
     */
    private static HashMap<String, ResourceManager> m_registry = new HashMap<String, ResourceManager>();

    private TxcClientMessageSender clientMessageSender;

    /**
     * Count of retries after the first attempt, so the default 3 allows up to four sends.
     */
    private int reportRetryTime = 3;

    /**
     * Set once by the static block below, before any instance is created.
     */
    private static boolean workingWithSeata = false;

    static {
        try {
            Class.forName("io.seata.core.model.ResourceManager");
            workingWithSeata = true;
            logger.info("Working with Seata");
        } catch (ClassNotFoundException e) {
            logger.info("Working with Native GTS");
        }
    }

    protected TxcBaseResourceManagerImpl() {
    }

    protected static ResourceManager getInstance(String name) {
        if (name == null) {
            throw new TxcException("null ResourceManager class name");
        }
        // Double-checked creation. "rt" and "mt" map to their own managers, "at" to the Seata
        // adaptor or TxcResourceManagerImpl, and any other name to TxcResourceManagerImpl.
        if (m_registry.get(name) == null) {
            synchronized (TxcBaseResourceManagerImpl.class) {
                if (m_registry.get(name) == null) {
                    try {
                        ResourceManager resourceManager = null;

                        if (name.compareTo("rt") == 0) {
                            resourceManager = new RtResourceManager();
                        } else if (name.compareTo("mt") == 0) {
                            resourceManager = new MtResourceManager();
                        } else if (name.compareTo("at") == 0) { //default AT ResourceManager
                            if (workingWithSeata) {
                                //load by reflection
                                try {
                                    Class clz = Class.forName("com.taobao.txc.seata.ResourceManagerATSeataAdaptor");
                                    // Loaded reflectively so this class has no compile-time link
                                    // to the adaptor. Any Throwable leaves resourceManager null,
                                    // which triggers the fallback just below.
                                    resourceManager = (ResourceManager) clz.newInstance();
                                } catch (Throwable ex) {
                                    logger.warn("Failed to load ResourceManagerATSeataAdaptor when working with Seata ");
                                    //ignore
                                }
                            }
                            if (resourceManager == null) {
                                resourceManager = new TxcResourceManagerImpl();
                            }
                        } else {
                            resourceManager = new TxcResourceManagerImpl();
                        }
                        m_registry.put(name, resourceManager);

                        logger.info(String.format("TxcBaseResourceManagerImpl %s inited.", name));

                    } catch (Exception e) {
                        // The exception raised for any construction failure carries only the name,
                        // not the original cause.
                        throw new TxcException("Error happened:" + name);
                    }

                }
            }
        }
        return m_registry.get(name);
    }

    /**
     * Always takes the class lock and may replace an entry created by getInstance. The replacement
     * is logged and no error is raised.
     */
    public static void registerResourceManager(String name, ResourceManager resourceManager) {
        if (name == null || resourceManager == null) {
            throw new TxcException("Invalid register on RM: " + name + " " + resourceManager);
        }
        synchronized (TxcBaseResourceManagerImpl.class) {
            ResourceManager overwritten = m_registry.put(name, resourceManager);
            if (overwritten!=null) {
                logger.warn("Resource Manager[" + name + "]" + overwritten + " is replaced by " + resourceManager);
            }
        }
    }

    @Override
    public int getReportRetryTime() {
        return reportRetryTime;
    }

    @Override
    public void setReportRetryTime(int reportRetryTime) {
        this.reportRetryTime = reportRetryTime;
    }

    @Override
    public TxcClientMessageSender getClientMessageSender() {
        return clientMessageSender;
    }

    @Override
    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    private long register(RegisterMessage registerMessage) throws TxcException {
        // The branch is tied to the transaction id taken from the XID bound to the current thread.
        if (TxcContext.inTxcTransaction()) {
            registerMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));

            try {
                try {
                    RegisterResultMessage resultMessage =
                            (RegisterResultMessage) getClientMessageSender().invoke(
                                    registerMessage, 3000L);

                    if (logger.isDebugEnabled()) {
                        logger.debug(registerMessage.toString());
                    }

                    // A non-OK result code is turned into a TxcException carrying the server's
                    // code and message, and the catch below wraps it again.
                    if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                        throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
                    } else {
                        return resultMessage.getBranchId();
                    }

                } catch (Throwable th) {
                    logger.error("", "invoke msg failed. " + registerMessage);
                    throw new TxcException(th);
                }
            } catch (Throwable e) {
                throw e;
            }
        } else {
            // Thrown outside the inner try blocks, but the public register catches Throwable, so a
            // caller there gets 0 rather than this exception.
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }

    }


    @Override
    public long register(String key, String businessKey, CommitMode commitMode) throws TxcException {
        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setKey(key);
        registerMessage.setBusinessKey(businessKey);
        registerMessage.setCommitMode((byte)commitMode.getValue());
        // The limitation helper sees each message before sending and each failure afterwards, and
        // it decides what a failure does beyond the fallback branch id.
        ClientLimitationHelper.getInstance().handleMessage(registerMessage);
        try {
            return register(registerMessage);
        } catch (Throwable th) {
            ClientLimitationHelper.getInstance().handleException(registerMessage, th);
            // return default branch id
            return 0L;
        }
    }

    @Override
    public void reportStatus(long branchId, boolean success, String key, String udata) throws TxcException {
        int retry = getReportRetryTime();
        int tryTime = 1;
        // Example with retry = 3: attempts 1, 2 and 3 fail and are logged, tryTime reaches 4,
        // which still passes 4 <= 3? No, so attempt 4's failure is rethrown; that is four sends in
        // total. IllegalStateException is not caught and escapes on the first attempt.
        while (true) {
            try{
                reportStatus(branchId,success,key,udata,tryTime);
                return;
            }catch (TxcException e) {
                if (tryTime <= retry) {
                    logger.error("", "reportStatus branch:" + branchId + ", retry:" + tryTime , e);
                    tryTime++;
                } else {
                    logger.error("", "reportStatus failed. branch:" + branchId, e);
                    throw e;
                }
            }
        }
    }


    private void reportStatus(long branchId, boolean success, String key, String udata, int tryTime) throws TxcException {
        if (TxcContext.inTxcTransaction()) {

            ReportStatusMessage reportStatusMessage = new ReportStatusMessage();
            reportStatusMessage.setBranchId(branchId);
            reportStatusMessage.setSuccess(success);
            reportStatusMessage.setKey(key);
            reportStatusMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
            reportStatusMessage.setUdata(udata);

            try{
                if (logger.isDebugEnabled()) {
                    logger.debug(reportStatusMessage.toString());
                }
                // -1 is passed as the timeout argument and the reply is ignored; any failure is
                // wrapped so the retry loop above can catch it.
                getClientMessageSender().invoke(reportStatusMessage, -1L);
            }catch (Throwable th)
            {
                throw new TxcException(th);
            }
        } else {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }
    }

    protected void cleanOldTxcLog(Integer cleanOldTxcDays) {
        // Null means the 7-day default, zero or negative disables cleaning, and any positive value
        // is used as the age in days.
        int cleanDays = 7;
        if (cleanOldTxcDays != null) {
            if (cleanOldTxcDays <= 0) {
                return;
            }
            cleanDays = cleanOldTxcDays;
        }
        String homedir = System.getProperty("user.home");
        // Falls back to a fixed home path when user.home is empty or missing.
        if (StringUtils.isEmpty(homedir)) {
            homedir = "/home/admin";
        }
        String logdirstr = homedir + "/logs/txc";
        File logdir = new File(logdirstr);
        if (!logdir.exists()) {
            logger.info("clean log failed. no dir " + logdirstr);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // First command: deletes regular files matching txc*.log.* whose modification time is more
        // than cleanDays days ago.
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        sb.append(" -name 'txc*.log.*' -type f -delete");
        sb.append(";");
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        // Second command: for files matching txc.*.log* older than cleanDays, it takes the second
        // dot-separated field of the file name as a pid. It deletes the file only when no ps line
        // contains both "java" and that pid; the match is a substring match, not an exact one.
        sb.append(" -name 'txc.*.log*' -type f | while read origfile; do " +
                "fname=$(basename $origfile); " +
                "pid=$(echo $fname | cut -d'.' -f2); " +
                "if [ $(ps -ef|grep java|grep $pid|wc -l) -eq 0 ]; then " +
                "rm -f $origfile; fi; done");
        CommandStreamReader commandStreamReader = new CommandStreamReader();
        try {
            // The two finds run in one /bin/sh call, joined by ';' so that the second runs even if
            // the first fails. The stderr output (read with a 10000 limit) is logged, any
            // exception is only logged as a warning, and the process is destroyed in finally.
            commandStreamReader.execute(new String[] {"/bin/sh", "-c", sb.toString()}, null);
            String res = commandStreamReader.readContent(CommandStreamReader.StreamType.ERROR_STREAM, 10000L);
            logger.info(String.format("clean log done. cmd:[%s] res:[%s]", sb.toString(), res));
        } catch (Exception e) {
            logger.warn("clean log failed. " + e.getMessage());
        } finally {
            commandStreamReader.destroy();
        }
    }

}
