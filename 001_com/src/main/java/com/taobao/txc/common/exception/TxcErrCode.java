/*
 * Catalogue of client error codes, grouped by the first two digits of the four-digit code: 01
 * server connection and registration, 02 configuration sources and rules, 03 undo log and SQL on
 * the data source, 04 transaction mode and client setup, 05 diagnostics. Each constant carries a
 * code, a message and a hint of what to check. Exceptions and failure reports pick a constant so
 * the log names a stable code.
 */
package com.taobao.txc.common.exception;

/**
 * Error codes of the client. errCode goes into the log record, errMessage says what went wrong and
 * errDispose what to check.
 */
public enum TxcErrCode {
    /**
     * Fallback used by the TxcException constructors and by TxcClientExceptionContext when no
     * specific code is given.
     */
    UnknownAppError("0001", "unknown error", "check the log for the cause"),

    NetConnect("0101", "can not connect to txc server", "check the server list and the network"),
    RegistRM("0102", "register resource manager failed", "check the server list and the data source keys"),
    ExceptionCaught("0103", "exception caught on channel", "check the network"),
    BeginRtBranch("0104", "begin retry branch failed", "check the server"),
    HandleBranchCommit("0105", "handle branch commit failed", "check the undo log of the branch"),
    HandleBranchRollBack("0106", "handle branch rollback failed", "check the undo log of the branch"),
    VipConfigIncompleteFailed("0107", "vip address not configured", "check the vip configuration"),

    DiamondGetConfig("0201", "get config failed", "check the config server"),
    DiamondGetConfigTryAll("0202", "get config failed on all servers", "check the config server"),
    DiamondCenterAccessError("0203", "config center can not be reached", "check the config center address"),
    DiamondPublishAggrError("0204", "publish config failed", "check the config server"),
    DiamondAddVgroupListenerError("0205", "add vgroup listener failed", "check the vgroup mapping"),
    DiamondGetDbNull("0206", "config of the data source is null", "check the data source config"),
    HttpAccessError("0207", "http access failed", "check the console address"),
    HttpDataNotExistError("0208", "config data does not exist", "check the console config"),
    ConfigFileError("0209", "local config file error", "check the local config file"),
    ConfigSecurityError("0210", "config security check failed", "check the access key and secret key"),
    TxcRuleError("0211", "txc rule error", "check the txc rule"),
    NullRuleError("0212", "txc rule is null", "check the txc rule"),

    DBUndologNotExist("0301", "undo log does not exist", "check the undo log table"),
    InsertTxcLogError("0302", "insert undo log failed", "check the undo log table"),
    DBDeleteUndoError("0303", "delete undo log failed", "check the undo log table"),
    CleanOldTxcLogError("0304", "clean old undo log failed", "check the undo log table"),
    DBSQlType("0305", "sql type not supported", "check the sql"),
    InvalidDbType("0306", "invalid db type", "check the data source"),
    TxcParaIndexError("0307", "parameter index error", "check the sql parameters"),
    TxcInsertSelectByPKError("0308", "select inserted rows by primary key failed", "check the primary key of the table"),
    TxcExecuteError("0309", "execute sql failed", "check the sql"),

    /**
     * 0401 and 0402 are a pair. 0401 is for starting AT or MT while RT is active; 0402 is for
     * starting RT while AT or MT is active.
     */
    TxcTransactionModeError("0401", "the transaction is already in RT mode", "do not begin AT/MT inside RT"),
    TxcTransactionModeError2("0402", "the transaction is already in AT or MT mode", "do not begin RT inside AT/MT"),
    InitTxcClientError("0403", "init txc client failed", "check txcAppName and txcServerGroup"),
    MTResourceManagerNotDefined("0404", "MT resource manager not defined", "check the MT configuration"),
    MTResourceManagerInitError("0405", "MT resource manager init failed", "check the MT configuration"),
    InstanceNotFoundInSpringContext("0406", "instance not found in spring context", "check the spring context"),
    Diagnose("0501", "diagnose", "none");

    /**
     * Kept as a string so leading zeros stay, "0001" rather than 1. Nothing here checks for
     * uniqueness, so a new constant must pick a code unused within its group.
     */
    public final String errCode;
    /**
     * Used by TxcException(TxcErrCode) as the exception message.
     */
    public final String errMessage;
    public final String errDispose;

    TxcErrCode(String errCode, String errMessage, String errDispose) {
        this.errCode = errCode;
        this.errMessage = errMessage;
        this.errDispose = errDispose;
    }

    @Override
    public String toString() {
        // For NetConnect this gives "[0101] can not connect to txc server"; errDispose is left out
        // and must be read from its field.
        return String.format("[%s] %s", errCode, errMessage);
    }
}
