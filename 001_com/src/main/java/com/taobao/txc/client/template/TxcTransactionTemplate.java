/*
 * Runs a callback inside a global transaction: begin, callback, commit, and on any throwable a
 * rollback followed by rethrowing the original exception. REQUIRES_NEW suspends the thread's
 * current xid, server address and counters, then restores them in a finally. When client event
 * listeners exist, begin failures are counted in a static counter shared by all instances and
 * published as failure events carrying that count. A rolled-back exception gets a marker frame
 * appended to its stack trace, so enclosing templates rethrow it without rolling back again. runRT
 * runs a callback inside a retry branch instead.
 */
package com.taobao.txc.client.template;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.aop.annotation.Propagation;
import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.api.impl.TxcTransactionManagerImpl;
import com.taobao.txc.client.event.TxcClientExceptionContext;
import com.taobao.txc.client.event.TxcTransactionBeginFailureEvent;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.RollbackTxcException;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class TxcTransactionTemplate {
    private static final LoggerWrap logger = LoggerInit.logger;

    private TxcTransactionManager tm;

    /**
     * Static, so consecutive begin failures are counted across every template instance. It is
     * reset to zero by any successful begin and updated only while listeners are registered.
     */
    private static AtomicInteger continuousBeginFailTimes = new AtomicInteger(0);

    public TxcTransactionTemplate() {
        tm = TxcTransactionManagerImpl.getInstance();
    }

    public Object runATMT(TxcCallback callback, long timeout, String appname, String txcInst) throws Throwable {
        return runATMT(callback,timeout,appname,txcInst, Propagation.REQUIRED);
    }

    //runATMT方法不能提供retry时长设置。需要用户通过beginRT/endRT自己完成。
    public Object runATMT(TxcCallback callback, long timeout, String appname, String txcInst,Propagation propagation) throws Throwable {
        String progatedXid = null;
        String progatedNextSvrAddr = null;
        // The -1 values are never restored on their own, because the finally block restores only
        // when an xid was captured.
        int progatedBeginCount = -1;
        int progatedCommitCount = -1;
        switch (propagation) {
            case REQUIRED:
                //do nothing;
                break;
            case REQUIRES_NEW:
                // REQUIRES_NEW without an active transaction captures nothing and then behaves
                // like REQUIRED.
                if(TxcContext.inTxcTransaction()) {
                    progatedXid = TxcContext.getCurrentXid();
                    progatedNextSvrAddr = TxcContext.getTxcNextSvrAddr();
                    progatedBeginCount = TxcContext.getBeginCount();
                    progatedCommitCount = TxcContext.getCommitCount();
                    //unbind老的事务。
                    TxcContext.unbind();
                    TxcContext.clearReenterCounter();
                    logger.info("SUSPEND_OLD FOR REQUIRES_NEW:"+progatedXid+" "+progatedNextSvrAddr+" "+progatedBeginCount+" "+progatedCommitCount);
                }
                break;
            default:
                throw new TxcException("Not Support Yet on Propagation["+propagation+"]");
        }
        
        try {
            return doRunATMT(callback, timeout, appname, txcInst);
        }finally {
            // Restoring in finally rebinds the suspended transaction even when the new one fails
            // or its rollback throws.
            if(propagation==Propagation.REQUIRES_NEW && progatedXid!=null) {
                //恢复老事务的递归调用
                TxcContext.bind(progatedXid, progatedNextSvrAddr);
                TxcContext.setBegin(progatedBeginCount);
                TxcContext.setCommitCount(progatedCommitCount);
                logger.info("RESUME_OLD FOR REQUIRES_NEW:"+progatedXid+" "+progatedNextSvrAddr+" "+progatedBeginCount+" "+progatedCommitCount);
            }
        }
        
    }
    private Object doRunATMT(TxcCallback callback, long timeout, String appname, String txcInst) throws Throwable {
        if (logger.isDebugEnabled()) {
            logger.debug("XID_TRACING: Before Begin: " + TxcContext.getCurrentXid());
        }
        try {
            if (TxcClientContext.anyTxcClientEventListener()) {    //有监听器才执行
                try {
                    tm.begin(timeout, appname, txcInst);
                    continuousBeginFailTimes.set(0);
                } catch (TxcException txce) {
                    try {
                        TxcClientExceptionContext exceptionContext = new TxcClientExceptionContext();
                        // Three failures in a row publish counts 1, 2 and 3; the next successful
                        // begin resets the sequence.
                        exceptionContext.setContinuousCount(continuousBeginFailTimes.incrementAndGet());
                        exceptionContext.setExceptionObject(txce);
                        String exMessage = txce.getMessage();
                        // Only these two message fragments set NetConnect; any other begin failure
                        // leaves the context's error code unset here.
                        if (exMessage != null && (exMessage.contains("can not connect to txc server.") || exMessage.contains("cluster is not connected"))) {
                            exceptionContext.setErrCode(TxcErrCode.NetConnect);
                        }
                        TxcTransactionBeginFailureEvent event = new TxcTransactionBeginFailureEvent(TxcClientContext.getTxcApplicationContext(), exceptionContext);
                        TxcClientContext.publishEvent(event);
                    } catch (Throwable throwable) {
                        logger.warn("Failed to handle TxcException caught when trying to begin new transaction By " + throwable.getMessage());
                    } finally {
                        // Throwing from finally rethrows the begin exception even if building or
                        // publishing the event failed. It then lands in the outer catch, so a
                        // failed begin also goes through the rollback path.
                        throw txce;
                    }
                }
            } else {   //没监听器，不用管之后的情况，走正常流程即可。
                tm.begin(timeout, appname, txcInst);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("XID_TRACING: After Begin: " + TxcContext.getCurrentXid());
            }
            Object obj = callback.callback();
            tm.commit();
            return obj;
        } catch (Throwable throwable) {
            // 2PC failed, need roll back;
            Throwable rollbackOriginalException = throwable; //用来记录原始异常。
            if (throwable instanceof TxcException) {
                logger.warn("runATMT Failed by TXC Exception " + throwable.getMessage());
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("runATMT", throwable.getMessage(), throwable);
                }
            }

            // 判断栈中是否有RollbackTxcException标记，有的话不再回滚
            List<StackTraceElement> eList = new ArrayList<StackTraceElement>();
            Collections.addAll(eList,throwable.getStackTrace());
            for(StackTraceElement l:eList) {
                if(StringUtils.endsWithIgnoreCase(l.getClassName(), RollbackTxcException.class.getName())) {
                    throw rollbackOriginalException;
                }
            }
            
            try {
                tm.rollback();
            } catch (Throwable throwable1) {
                String msg = throwable1.getMessage();
                // A rollback failure whose message mentions "doesn't exist" rethrows the
                // callback's exception unchanged; any other failure is wrapped in a
                // RollbackTxcException.
                if (msg != null && msg.contains("doesn't exist")) {
                    //appname没有在当前txc配置
                    throw rollbackOriginalException;
                }

                logger.warn(TxcContext.getCurrentXid() + " rollback failed since " + throwable1.getMessage());
                throw new RollbackTxcException(rollbackOriginalException,false);
            }
            //在当前Exception的栈中加入RollbackTxcException标记，表示已回滚。
            eList.add(new StackTraceElement(RollbackTxcException.class.getName(), "RollbackTxcException", "RollbackTxcException.java", 0));
            // Replaces the original exception's own stack trace, so the same object rethrown below
            // carries the marker to any enclosing template.
            rollbackOriginalException.setStackTrace(eList.toArray(new StackTraceElement[0]));
            // rollback  OK;
            throw rollbackOriginalException; // throw original exception;
        }
    }

    /**
     * Unlike RTManager.beginRT, this neither checks for an active AT/MT transaction nor uses the
     * nesting counters. endRetryBranch runs in finally on every path, and any throwable is
     * converted with TxcException.nestedException.
     */
    public Object runRT(TxcCallback callback,long effectiveTime) throws TxcException {
        try {
            TxcContext.startRetryBranch(effectiveTime);
            Object obj = callback.callback();
            return obj;
        } catch (Throwable e) {
            throw TxcException.nestedException(e);
        } finally {
            TxcContext.endRetryBranch();
        }
    }

}
