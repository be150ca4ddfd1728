package com.taobao.txc.common.task;

/**
 * A task to run when a global transaction commits (TxcTransactionManager.begin(TaskParameter)):
 * the handler's name and its user data, the transaction timeout (endTimeTimeout, ms), and the delay
 * after which an asynchronous task is due (startTimeTimeout, ms).
 */
public class TaskParameter {
    private String taskHandlerName;
    private String udata;
    /**
     * Milliseconds, like startTimeTimeout; the setters store the values as given, with no check
     * for zero or negative.
     */
    private long endTimeTimeout;
    private long startTimeTimeout;

    public String getTaskHandlerName() {
        return taskHandlerName;
    }

    public void setTaskHandlerName(String taskHandlerName) {
        this.taskHandlerName = taskHandlerName;
    }

    public String getUdata() {
        return udata;
    }

    public void setUdata(String udata) {
        this.udata = udata;
    }

    public long getEndTimeTimeout() {
        return endTimeTimeout;
    }

    public void setEndTimeTimeout(long endTimeTimeout) {
        this.endTimeTimeout = endTimeTimeout;
    }

    public long getStartTimeTimeout() {
        return startTimeTimeout;
    }

    public void setStartTimeTimeout(long startTimeTimeout) {
        this.startTimeTimeout = startTimeTimeout;
    }
}
