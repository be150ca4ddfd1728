package com.taobao.txc.common;

import com.taobao.txc.common.context.TxcContextOperateHelper;

/**
 * The transaction state of the current thread: the bound global xid and the address of the server
 * that began it, the nesting counters of begin and commit, the rollback-only mark, the RT (retry)
 * branch and the MT user data. Values live in the thread's context (TxcContextOperateHelper), so
 * they travel wherever that context is carried.
 */
public class TxcContext {
    /**
     * All values are stored as strings in the context, and counters and times are parsed on each
     * read.
     */
    private static final String XID_KEY = "TXC_XID";
    private static final String NEXT_SVR_ADDR_KEY = "TXC_NEXT_SVR_ADDR";
    private static final String BEGIN_COUNT_KEY = "BEGIN_COUNT";
    private static final String COMMIT_COUNT_KEY = "COMMIT_COUNT";
    private static final String ROLLBACK_ONLY_KEY = "TXC_ROLLBACK_ONLY";
    private static final String RETRY_EFFECTIVE_TIME_KEY = "TXC_RT_EFFECTIVE_TIME";
    private static final String MT_UDATA_KEY = "TXC_MT_UDATA";
    private static final String TXC_HINT_KEY = "TXC_HINT";
    private static final String TXC_RULE_KEY = "TXC_RULE";

    public static String getCurrentXid() {
        return TxcContextOperateHelper.getUserData(XID_KEY);
    }

    /**
     * A null nextSvrAddr (a branch joining an xid that came over RPC) leaves no server address.
     */
    public static void bind(String xid, String nextSvrAddr) {
        TxcContextOperateHelper.putUserData(XID_KEY, xid);
        if (nextSvrAddr != null) {
            TxcContextOperateHelper.putUserData(NEXT_SVR_ADDR_KEY, nextSvrAddr);
        } else {
            // Removing the address means a joined branch does not report the server of a previous
            // transaction.
            TxcContextOperateHelper.removeUserData(NEXT_SVR_ADDR_KEY);
        }
    }

    /**
     * Drops the xid and server address; the nesting counters are left to clearReenterCounter.
     */
    public static String unbind() {
        TxcContextOperateHelper.removeUserData(NEXT_SVR_ADDR_KEY);
        // The address is removed first. This returns the xid that was bound, or null if none was
        // bound.
        return TxcContextOperateHelper.removeUserData(XID_KEY);
    }

    public static boolean inTxcTransaction() {
        return getCurrentXid() != null;
    }

    /**
     * The number part of the bound xid, -1 outside a transaction.
     */
    public static long getTransactionId() {
        // A bound xid whose tail is not a number makes this throw NumberFormatException.
        return TxcXID.getTransactionId(getCurrentXid());
    }

    /**
     * Address of the server that began the bound transaction.
     */
    public static String getTxcNextSvrAddr() {
        return TxcContextOperateHelper.getUserData(NEXT_SVR_ADDR_KEY);
    }

    public static String getCurrentServer() {
        return getTxcNextSvrAddr();
    }

    /**
     * Unbinds the transaction and returns its xid, so the caller can resume it later.
     */
    public static String suspendTxcTransaction() {
        // Only the xid and the server address are removed. The counters, the rollback-only mark,
        // the RT branch and the MT udata stay on the thread.
        return unbind();
    }

    /**
     * Binds a suspended xid again; null does nothing.
     */
    public static void resumeTxcTransaction(String xid) {
        if (xid != null) {
            // The server address is not restored, so getTxcNextSvrAddr returns null after a
            // resume.
            bind(xid, null);
        }
    }

    public static int getBeginCount() {
        // A missing or empty value counts as 0.
        return toInt(TxcContextOperateHelper.getUserData(BEGIN_COUNT_KEY));
    }

    public static void setBegin(int beginCount) {
        TxcContextOperateHelper.putUserData(BEGIN_COUNT_KEY, String.valueOf(beginCount));
    }

    public static int getCommitCount() {
        return toInt(TxcContextOperateHelper.getUserData(COMMIT_COUNT_KEY));
    }

    public static void setCommitCount(int commitCount) {
        TxcContextOperateHelper.putUserData(COMMIT_COUNT_KEY, String.valueOf(commitCount));
    }

    public static void clearReenterCounter() {
        TxcContextOperateHelper.removeUserData(BEGIN_COUNT_KEY);
        TxcContextOperateHelper.removeUserData(COMMIT_COUNT_KEY);
    }

    public static boolean isRollbackOnly() {
        // A missing key parses as false.
        return Boolean.parseBoolean(TxcContextOperateHelper.getUserData(ROLLBACK_ONLY_KEY));
    }

    public static void setRollbackOnly(boolean rollbackOnly) {
        // false removes the key rather than storing "false".
        if (rollbackOnly) {
            TxcContextOperateHelper.putUserData(ROLLBACK_ONLY_KEY, "true");
        } else {
            TxcContextOperateHelper.removeUserData(ROLLBACK_ONLY_KEY);
        }
    }

    /**
     * Starts an RT branch on this thread; its retry SQL stays valid for effectiveTime ms.
     */
    public static void startRetryBranch(long effectiveTime) {
        TxcContextOperateHelper.putUserData(RETRY_EFFECTIVE_TIME_KEY, String.valueOf(effectiveTime));
    }

    public static void endRetryBranch() {
        TxcContextOperateHelper.removeUserData(RETRY_EFFECTIVE_TIME_KEY);
    }

    public static boolean inRetryContext() {
        return TxcContextOperateHelper.getUserData(RETRY_EFFECTIVE_TIME_KEY) != null;
    }

    /**
     * Effective time of the current RT branch, 0 outside one.
     */
    public static long getEffectiveTime() {
        String value = TxcContextOperateHelper.getUserData(RETRY_EFFECTIVE_TIME_KEY);
        // startRetryBranch(0) also reads back as 0, so use inRetryContext to tell the two cases
        // apart.
        return value == null ? 0L : Long.parseLong(value);
    }

    /**
     * In an AT/MT transaction or an RT branch.
     */
    public static boolean inTxcEnv() {
        return inTxcTransaction() || inRetryContext();
    }

    public static void putMtUdata(String udata) {
        TxcContextOperateHelper.putUserData(MT_UDATA_KEY, udata);
    }

    public static String removeMtUdata() {
        // The value is removed as it is read, so the udata is handed out once.
        return TxcContextOperateHelper.removeUserData(MT_UDATA_KEY);
    }

    /**
     * Hint the application put into the context under "TXC_HINT", or null.
     */
    public static String getTxcHint() {
        return TxcContextOperateHelper.getUserData(TXC_HINT_KEY);
    }

    /**
     * Rule the application put into the context under "TXC_RULE", or null.
     */
    public static String getTxcRule() {
        return TxcContextOperateHelper.getUserData(TXC_RULE_KEY);
    }

    private static int toInt(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(value);
    }
}
