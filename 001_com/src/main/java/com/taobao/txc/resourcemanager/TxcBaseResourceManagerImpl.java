/*
 * Keeps one registry, shared by the whole process, of resource managers keyed by a type string.
 * Instances are built lazily the first time a type is asked for, or put in directly by
 * registerResourceManager, which can replace them. Each instance holds a client message sender and
 * a retry count. It uses them to send branch register and branch status report messages, and both
 * sends require the current thread to be bound to a transaction. A static initializer decides
 * whether the "at" type loads a Seata adaptor. A helper deletes old txc log files by running shell
 * commands.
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
    // log
    private static final LoggerWrap logger = LoggerInit.logger;

    // data
    private static HashMap<String, ResourceManager> m_registry = new HashMap<String, ResourceManager>();

    protected TxcBaseResourceManagerImpl() {}

    /**
     * Maps "rt" to RtResourceManager and "mt" to MtResourceManager. "at" gets the Seata adaptor
     * when workingWithSeata is set and loading it succeeds, otherwise TxcResourceManagerImpl, and
     * any other name also gets TxcResourceManagerImpl. Later calls return the cached entry, so an
     * instance registered beforehand is returned instead of a new one.
     */
    protected static ResourceManager getInstance(String resourceManagerClassName) {
        if (resourceManagerClassName == null) {
            throw new TxcException("null ResourceManager class name");
        }

        if (m_registry.get(resourceManagerClassName) == null) {
            synchronized (TxcBaseResourceManagerImpl.class) {
                // The map is checked again under the class lock so that two threads that both saw
                // no entry still create and store only one instance.
                if (m_registry.get(resourceManagerClassName) == null) {
                    try {
                        ResourceManager newRM = null;
                        if (resourceManagerClassName.compareTo("rt") == 0) {
                            newRM = new RtResourceManager();
                        } else if (resourceManagerClassName.compareTo("mt") == 0) {
                            newRM = new MtResourceManager();
                        } else if (resourceManagerClassName.compareTo("at") == 0) {
                            if (workingWithSeata) {
                                try {
                                    Class clz = Class.forName("com.taobao.txc.seata.ResourceManagerATSeataAdaptor");
                                    newRM = (ResourceManager) clz.newInstance();
                                } catch (Throwable ex) {
                                    logger.warn("Failed to load ResourceManagerATSeataAdaptor when working with Seata ");
                                }
                            }
                            if (newRM == null) {
                                newRM = new TxcResourceManagerImpl();
                            }
                        } else {
                            newRM = new TxcResourceManagerImpl();
                        }
                        m_registry.put(resourceManagerClassName, newRM);
                        logger.info(String.format("TxcBaseResourceManagerImpl %s inited.", resourceManagerClassName));
                    } catch (Exception ex) {
                        throw new TxcException("Error happened:" + resourceManagerClassName);
                    }
                }
            }
        }

        return (ResourceManager) m_registry.get(resourceManagerClassName);
    }

    /**
     * Null type or manager is rejected. Otherwise the entry is overwritten under the same lock
     * getInstance uses, and any replaced instance is named in a warning.
     */
    public static void registerResourceManager(String resourceType, ResourceManager resourceManager) {
        if (resourceType == null || resourceManager == null) {
            throw new TxcException("Invalid register on RM: " + resourceType + " " + resourceManager);
        }
        synchronized (TxcBaseResourceManagerImpl.class) {
            ResourceManager overWrittenRM = m_registry.put(resourceType, resourceManager);
            if (overWrittenRM != null) {
                logger.warn("Resource Manager[" + resourceType + "]" + overWrittenRM + " is replaced by " + resourceManager);
            }
        }
    }

    // get or set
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

    // field
    private TxcClientMessageSender clientMessageSender;
    /**
     * Default retry count; reportStatus makes up to this many retries after the first attempt.
     */
    private int reportRetryTime = 3;
    /**
     * Declared before the static block, so this initializer runs first and the block below then
     * sets the real value.
     */
    private static boolean workingWithSeata = false;

    static {
        // When the property is set, parseBoolean decides, so any value other than "true" (in any
        // case) gives false. When it is unset or empty, the flag is true only if the Seata
        // ResourceManager class is on the classpath.
        String workingWithSeataProp = System.getProperty("working.with.seata");
        if (StringUtils.isEmpty(workingWithSeataProp)) {
            try {
                Class.forName("io.seata.core.model.ResourceManager");
                workingWithSeata = true;
                logger.info("Working with Seata");
            } catch (ClassNotFoundException ex) {
                logger.info("Working with Native GTS");
            }
        } else {
            workingWithSeata = Boolean.parseBoolean(workingWithSeataProp);
        }
    }

    // method

    /*
     * register branch rpc invoker
     */
    private long register(RegisterMessage msg) throws TxcException {
        if (!TxcContext.inTxcTransaction()) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }

        // The transaction id sent to the server is taken from the XID bound to the current thread.
        msg.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));

        try {
            RegisterResultMessage resultMessage = (RegisterResultMessage) getClientMessageSender().invoke(msg, 3000);
            if (logger.isDebugEnabled()) {
                logger.debug(msg.toString());
            }
            // A non-OK result code becomes a TxcException, which the catch below wraps again in
            // another TxcException.
            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }

            return (long) resultMessage.getBranchId();
        } catch (Throwable e) {
            logger.error("", "invoke msg failed. " + msg);
            throw new TxcException(e);
        }
    }

    @Override
    public long register(String clientId, String resourceId, CommitMode commitMode) throws TxcException {
        RegisterMessage msg = new RegisterMessage();
        msg.setKey(clientId);
        msg.setBusinessKey(resourceId);
        msg.setCommitMode((byte) commitMode.getValue());

        // The limitation helper sees each message before it is sent.
        ClientLimitationHelper.getInstance().handleMessage(msg);

        try {
            // Any failure goes to the limitation helper. If that returns without throwing, 0 is
            // returned in place of a branch id.
            return register(msg);
        } catch (Throwable th) {
            ClientLimitationHelper.getInstance().handleException(msg, th);
            return 0;
        }
    }

    /*
     * report branch status rpc invoker
     */
    @Override
    public void reportStatus(long branchId, boolean commitDone, String branchType, String clientMsg) throws TxcException {
        // Worked case with retryTime 3: attempts with cnt 1, 2 and 3 fail and are logged as
        // retries. Attempt cnt 4 fails, 4 > 3, and the exception is rethrown, so there are four
        // attempts in all with no pause between them. Only TxcException is retried, so the
        // IllegalStateException for an unbound thread propagates at once.
        int retryTime = getReportRetryTime();
        int cnt = 1;
        while (true) {
            try {
                reportStatus(branchId, commitDone, branchType, clientMsg, cnt);
                return;
            } catch (TxcException e) {
                if (cnt <= retryTime) {
                    logger.error("", "reportStatus branch:" + branchId + ", retry:" + cnt, e);
                } else {
                    logger.error("", "reportStatus failed. branch:" + branchId, e);
                    throw e;
                }
                cnt++;
            }
        }
    }

    private void reportStatus(long branchId, boolean commitDone, String branchType, String clientMsg, int tranCnt)
            throws TxcException {
        // Checked on every attempt, so the thread must stay bound to the transaction for the whole
        // retry loop.
        if (!TxcContext.inTxcTransaction()) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }

        ReportStatusMessage msg = new ReportStatusMessage();
        msg.setBranchId(branchId);
        msg.setSuccess(commitDone);
        // The branch type travels in the message's key field.
        msg.setKey(branchType);
        msg.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
        msg.setUdata(clientMsg);

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(msg.toString());
            }
            getClientMessageSender().invoke(msg, -1);
        } catch (Throwable e) {
            throw new TxcException(e);
        }
    }

    /*
     * clean old txc log
     */
    protected void cleanOldTxcLog(Integer days) {
        // Null days means the 7-day default, a positive value replaces it, and zero or a negative
        // value skips cleanup entirely.
        int cleanDays = 7;
        if (days != null) {
            if (days > 0) {
                cleanDays = days;
            } else {// <= 0
                return;
            }
        }

        // Logs are looked for under the user's home directory, or under /home/admin when user.home
        // is empty or unset.
        String homedir = System.getProperty("user.home");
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
        // First pass: unconditionally deletes regular files named like txc*.log.* whose
        // modification time is more than cleanDays days old.
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        sb.append(" -name 'txc*.log.*' -type f -delete");
        sb.append(";");
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        // Second pass: for old files named like txc.*.log*, the second dot-separated field of the
        // name is used as a pid. For example, txc.1234.log gives 1234, and that file is removed
        // only when no ps line contains both "java" and 1234.
        sb.append(" -name 'txc.*.log*' -type f | while read origfile; do fname=$(basename $origfile); pid=$(echo $fname | cut -d'.' -f2); if [ $(ps -ef|grep java|grep $pid|wc -l) -eq 0 ]; then rm -f $origfile; fi; done");

        CommandStreamReader commandStreamReader = new CommandStreamReader();
        try {
            commandStreamReader.execute(new String[] {"/bin/sh", "-c", sb.toString()}, null);
            // Only the command's error stream is read, with 10000 passed as the read limit, and it
            // is logged together with the command.
            String res = commandStreamReader.readContent(CommandStreamReader.StreamType.ERROR_STREAM, 10000);
            logger.info(String.format("clean log done. cmd:[%s] res:[%s]", sb.toString(), res));
        } catch (Exception e) {
            logger.warn("clean log failed. " + e.getMessage());
        } finally {
            // Runs in finally, so the command reader is destroyed even when execution or reading
            // throws.
            commandStreamReader.destroy();
        }
    }
}
