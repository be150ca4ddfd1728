package com.taobao.txc.common;

/**
 * A global transaction id has the form "ip:port:transactionId": the address of the server that
 * began the transaction, where resource managers send their branch requests, and the server's
 * number for the transaction. A branch name adds ":branchId".
 */
public class TxcXID {
    private static String ipAddress;
    private static int port;

    /**
     * Set by the process that hands out transaction ids, to the address it serves on.
     */
    public static void setIpAddress(String ipAddress) {
        TxcXID.ipAddress = ipAddress;
    }

    public static void setPort(int port) {
        TxcXID.port = port;
    }

    public static String generateXID(long tranId) {
        return ipAddress + ":" + port + ":" + tranId;
    }

    /**
     * The number after the last ':', or -1 for a null xid.
     */
    public static long getTransactionId(String xid) {
        if (xid == null) {
            return -1;
        }
        int idx = xid.lastIndexOf(":");
        // Only the last ':' is used, so a branch name gives its branchId, not the transaction id.
        // A non-numeric tail throws.
        return Long.parseLong(xid.substring(idx + 1));
    }

    /**
     * The "ip:port" before the last ':', or null for a null xid.
     */
    public static String getServerAddress(String xid) {
        if (xid == null) {
            return null;
        }
        int idx = xid.lastIndexOf(":");
        return xid.substring(0, idx);
    }

    public static String getBranchName(String xid, long branchId) {
        return xid + ":" + branchId;
    }
}
