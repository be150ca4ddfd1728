/*
 * Provides the shared client side of branch transactions for the resource managers. It keeps one
 * manager per type string, registers branches and reports their status through a
 * TxcClientMessageSender, and removes old txc log files. Both register and reportStatus need the
 * calling thread to be bound to a transaction in TxcContext, whose current XID supplies each
 * message's transaction id. setClientMessageSender must be called before either of them sends
 * anything.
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
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Creates at most one manager per type string, checking the registry again inside the class
     * lock so that two threads racing on the same type build it once. "rt" and "mt" get their own
     * classes, while "at" and any other non-null string get a TxcResourceManagerImpl under their
     * own key, so "xa" and "at" yield two separate instances. A constructor failure becomes a
     * TxcException naming the type.
     */
    protected static ResourceManager getInstance(String type) {
        if (null == type) {
            throw new TxcException("null ResourceManager class name");
        }

        if (m_registry.get(type) == null) {
            synchronized (TxcBaseResourceManagerImpl.class) {
                if (m_registry.get(type) == null) {
                    try {
                        ResourceManager res;
                        if (type.compareTo("rt") == 0) {
                            res = new RtResourceManager();
                        } else if (type.compareTo("mt") == 0) {
                            res = new MtResourceManager();
                        } else if (type.compareTo("at") == 0) {
                            res = new TxcResourceManagerImpl();
                        } else {
                            res = new TxcResourceManagerImpl();
                        }
                        m_registry.put(type, res);
                        logger.info(String.format("TxcBaseResourceManagerImpl %s inited.", type));
                    } catch (Exception e) {
                        throw new TxcException("Error happened:" + type);
                    }
                }
            }
        }

        return m_registry.get(type);
    }

    protected TxcBaseResourceManagerImpl() {
    }

    public int getReportRetryTime() {
        return reportRetryTime;
    }

    public TxcClientMessageSender getClientMessageSender() {
        return clientMessageSender;
    }

    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    /**
     * Stamps the message with the current transaction id, sends it with a 30000 timeout and
     * returns the branch id the server assigns. A result code other than OK is thrown as a
     * TxcException, which the catch below logs and wraps again like any other failure.
     */
    private long register(RegisterMessage registerMessage) throws TxcException {
        if (!TxcContext.inTxcTransaction()) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        } else {
            TxcXID txcXID = TxcContext.getCurrentXid();
            registerMessage.setTranId(TxcXID.getTransactionId(txcXID));
        }
        try {
            RegisterResultMessage resultMessage = (RegisterResultMessage) getClientMessageSender().invoke(registerMessage, 30000L);
            if (logger.isDebugEnabled()) {
                logger.debug(registerMessage.toString());
            }

            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }

            return resultMessage.getBranchId();
        } catch (Throwable e) {
            logger.error("", "invoke msg failed. " + registerMessage);
            throw new TxcException(e);
        }
    }


    /**
     * Lets ClientLimitationHelper inspect the message before sending, and hands any failure to its
     * exception handler. If that handler returns without throwing, the method returns 0 instead of
     * a branch id.
     */
    @Override
    public long register(String resourceId, String key, CommitMode commitMode) throws TxcException {
        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setKey(resourceId);
        registerMessage.setBusinessKey(key);
        registerMessage.setCommitMode((byte) commitMode.getValue());

        ClientLimitationHelper.getInstance().handleMessage(registerMessage);
        try {
            return register(registerMessage);
        } catch (Throwable e) {
            ClientLimitationHelper.getInstance().handleException(registerMessage, e);
        }

        return 0;
    }

    /**
     * Retries only on TxcException. With the default reportRetryTime of 3, failed attempts 1 to 3
     * are logged and repeated, and a failure on attempt 4 is rethrown, so at most four sends
     * happen. The IllegalStateException for an unbound thread is not caught and ends the loop at
     * once.
     */
    @Override
    public void reportStatus(long branchId, boolean isSuccess, String key, String udata) throws TxcException {
        int retry = getReportRetryTime();
        for (int retrytime = 1; ; retrytime++) {
            try {
                reportStatus(branchId, isSuccess, key, udata, retrytime);
                break;
            } catch (TxcException e) {
                if (retrytime <= retry) {
                    logger.error("", "reportStatus branch:" + branchId + ", retry:" + retrytime, e);
                    continue;
                } else {
                    logger.error("", "reportStatus failed. branch:" + branchId, e);
                    throw e;
                }
            }
        }
    }

    /**
     * Sends one report with -1 as the invoke timeout, and wraps any sender failure in a
     * TxcException so that the retry loop above catches it.
     */
    private void reportStatus(long branchId, boolean isSuccess, String key, String udata, int tryTime) throws TxcException {
        if (!TxcContext.inTxcTransaction()) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }
        ReportStatusMessage reportStatusMessage = new ReportStatusMessage();
        reportStatusMessage.setBranchId(branchId);
        reportStatusMessage.setSuccess(isSuccess);
        reportStatusMessage.setKey(key);
        TxcXID txcXID = TxcContext.getCurrentXid();
        reportStatusMessage.setTranId(TxcXID.getTransactionId(txcXID));
        reportStatusMessage.setUdata(udata);
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(reportStatusMessage.toString());
            }
            getClientMessageSender().invoke(reportStatusMessage, -1);
        } catch (Throwable e) {
            throw new TxcException(e);
        }
    }

    /**
     * A null cleanOldTxcDays means 7 days, and zero or a negative value turns cleaning off. An
     * empty user.home falls back to /home/admin, and a missing log directory is only logged.
     */
    protected void cleanOldTxcLog(Integer cleanOldTxcDays) {
        int days = 7;
        if (cleanOldTxcDays != null) {
            if (cleanOldTxcDays.intValue() <= 0) {
                return;
            }
            days = cleanOldTxcDays.intValue();
        }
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
        // remove old rotated logs, then old per-process logs whose java process no longer runs
        StringBuilder sb = new StringBuilder();
        sb.append("find ").append(logdirstr).append(" -mtime +").append(days);
        sb.append(" -name 'txc*.log.*' -type f -delete");
        sb.append(";");
        sb.append("find ").append(logdirstr).append(" -mtime +").append(days);
        // The second pass takes the second dot-separated part of each old txc.*.log* name as a
        // process id, so txc.1234.log gives 1234. It removes the file only if no ps -ef line
        // contains both java and that id.
        sb.append(" -name 'txc.*.log*' -type f | while read origfile; do fname=$(basename $origfile); pid=$(echo $fname | cut -d'.' -f2); if [ $(ps -ef|grep java|grep $pid|wc -l) -eq 0 ]; then rm -f $origfile; fi; done");
        CommandStreamReader commandStreamReader = new CommandStreamReader();
        String res;
        try {
            // Runs both passes as one shell command line. Only its error stream is read back and
            // logged, and any exception becomes a warning rather than being thrown.
            commandStreamReader.execute(new String[]{"/bin/sh", "-c", sb.toString()}, null);
            res = commandStreamReader.readContent(CommandStreamReader.StreamType.ERROR_STREAM, 10000);
            logger.info(String.format("clean log done. cmd:[%s] res:[%s]", sb.toString(), res));
        } catch (Exception e) {
            logger.warn("clean log failed. " + e.getMessage());
        } finally {
            // Destroyed in finally so the child process is released whether or not the run
            // succeeded.
            commandStreamReader.destroy();
        }
    }

    private static HashMap<String, ResourceManager> m_registry = new HashMap<String, ResourceManager>();

    private TxcClientMessageSender clientMessageSender;
    /**
     * Counts retries after the first failed report, not total attempts.
     */
    private int reportRetryTime = 3;
}
