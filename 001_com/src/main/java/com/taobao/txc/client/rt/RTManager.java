/*
 * Static helpers open and close a retry branch on the thread's TxcContext. They use its begin and
 * commit counters so that nested begin/end pairs act only at the outermost level.
 */
package com.taobao.txc.client.rt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

/**
 * 负责管理RT分支事务。用户可在MQ收到消息、或数据回查等场景主动调用
 */
public class RTManager {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    /**
     * 开启一个RT分支事务，并把该事务放入RetryContext中。
     * <pre>
     *注意：
     *如果含有嵌套逻辑，比如
     *beginRT
     *  beginRT
     *  endRT
     *endRT
     *
     *则只有最外层会真正开启RT分支，而且CommitCount也要匹配，最外层的endRT才会真正结束RT分支。
     *
     *注意：如果尝试去开启RT分支，而实际上属于AT/MT模式的，则会抛异常！
     *</pre>
     *
     *@param effectiveTime RT的持续时长，单位毫秒
     */
    public static void beginRT(long effectiveTime) {
        // Checked before the counter is touched, so a refused call leaves the counters as they
        // were.
        if(TxcContext.inTxcTransaction()) {
            throw new TxcException("This transaction has been AT or MT model!", TxcErrCode.TxcTransactionModeError2);
        }
        int beginCount = TxcContext.getBeginCount();
        beginCount++;
        if(beginCount ==1) {
            _beginRT(effectiveTime);
        }
        TxcContext.setBegin(beginCount);
    }
    public static void endRT() {
        int commitCount = TxcContext.getCommitCount();
        int beginCount = TxcContext.getBeginCount();
        commitCount++;
        TxcContext.setCommitCount(commitCount);
        // Trace: begin, begin gives beginCount 2. The first end makes commitCount 1 and does
        // nothing; the second makes it 2, clears both counters and ends the branch.
        if(commitCount == beginCount) {
            TxcContext.clearReenterCounter();
            // The branch is ended only if the thread is still in a retry context.
            if(TxcContext.inRetryContext()) {
                _endRT();
            }
        }
    }

    private static void _beginRT(long effectiveTime) {
        TxcContext.startRetryBranch(effectiveTime);
        logger.info("begin RT");
    }
    
    private static void _endRT() {
        TxcContext.endRetryBranch();
        logger.info("end RT");
    }

}
