package com.taobao.txc.parser.struct;

public enum LogType {
    /**
     * 常规日志
     */
    COMMON_LOG(0),
    
    /**
     * 错误日志
     */
    ERROR_LOG(1),
    
    DELETED_LOG(2),
    
    RT_JOURNEL(3),
    
    /**
     * The code is 9001. Codes are stable values, so do not renumber.
     */
    TABLE_MATA(9000+1)
    ;
    
    private int code;
    
    LogType(int code){
        this.code = code;
    }
    
    public int getCode(){
        return this.code;
    }

    /**
     * Same as getCode: the value stored in the status column of txc_undo_log.
     */
    public int getValue(){
        return this.code;
    }
}
