/*
 * Flips the shared application context's degraded flag from client events. A begin-failure event
 * whose continuous failure count exceeds the failure threshold marks TXC degraded, and a
 * begin-check-success event whose continuous success count exceeds the success threshold clears
 * that mark. Both thresholds start at 30 and are read on every event, so a new value takes effect
 * from the next event. The single instance lives in an enum holder whose constructor runs on the
 * first call to get() and registers config callbacks that overwrite the thresholds with parsed
 * integers.
 */
package com.taobao.txc.client.event.support;

import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.client.event.TxcClientExceptionContext;
import com.taobao.txc.client.event.TxcTransactionBeginCheckSuccessEvent;
import com.taobao.txc.client.event.TxcTransactionBeginFailureEvent;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.rpc.impl.RpcClient;

public class AutoDegradeHandler implements TxcClientEventListener {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * Compared with a strict greater-than, so with the default 30 the 31st consecutive begin
     * failure is the first to degrade.
     */
    private int degradeTxcByFailureThreshold = 30;

    private int upgradeTxcBySuccessThreshold = 30;

    /**
     * Package-private, like both setters, so code outside the package gets the instance only from
     * get() and cannot change the thresholds directly.
     */
    AutoDegradeHandler() {
    }

    public int getDegradeTxcByFailureThreshold() {
        return degradeTxcByFailureThreshold;
    }

    void setDegradeTxcByFailureThreshold(int degradeTxcByFailureThreshold) {
        this.degradeTxcByFailureThreshold = degradeTxcByFailureThreshold;
    }

    public int getUpgradeTxcBySuccessThreshold() {
        return upgradeTxcBySuccessThreshold;
    }

    void setUpgradeTxcBySuccessThreshold(int upgradeTxcBySuccessThreshold) {
        this.upgradeTxcBySuccessThreshold = upgradeTxcBySuccessThreshold;
    }

    /**
     * The two type checks are separate ifs, and neither looks at the current degraded flag, so
     * every qualifying event past a threshold sets the flag again.
     */
    @Override
    public void onEvent(TxcClientEvent event) {
        // Too many continuous begin failures degrade TXC;
        // enough continuous successful checks upgrade it again.
        if (event instanceof TxcTransactionBeginFailureEvent) { // Receive begin failure event
            LOGGER.info("Receive Event: " + event);
            TxcTransactionBeginFailureEvent exceptionEvent = (TxcTransactionBeginFailureEvent)event;
            TxcClientExceptionContext exceptionContext = exceptionEvent.getExceptionContext();
            // The running count arrives with the event; this handler keeps no counter of its own.
            int count = exceptionContext.getContinuousCount();
            LOGGER.warn("TXC Transaction Begin Failure Since " + exceptionContext.getErrCode());
            // Equal does not trip: count 30 against threshold 30 leaves TXC alone, while count 31
            // degrades it.
            if (count > degradeTxcByFailureThreshold) {
                // DO degrade !!
                exceptionEvent.getTxcApplicationContext().setTxcDegraded(true);
                LOGGER.info("TXC is degraded ... ");
            }
        } // END: if
        if (event instanceof TxcTransactionBeginCheckSuccessEvent) { // Receive begin check success event
            LOGGER.info("Receive Event: " + event);
            TxcTransactionBeginCheckSuccessEvent txcServerBackToWorkEvent = (TxcTransactionBeginCheckSuccessEvent)event;
            int count = txcServerBackToWorkEvent.getContinuousCount();
            LOGGER.info("TXC Transaction Check Success " + count + " times");
            // Same strict rule as for degrading: with threshold 30 the 31st consecutive successful
            // check re-enables TXC.
            if (count > upgradeTxcBySuccessThreshold) {
                // Do Upgrade !!
                txcServerBackToWorkEvent.getTxcApplicationContext().setTxcDegraded(false);
                LOGGER.info("TXC is upgraded ... ");
            }
        } // END: if
    } // END: onEvent

    public static AutoDegradeHandler get(){
        return SingletonMaker.INSTANCE.getAutoDegradeHandler();
    }

    @Override
    public String toString() {
        return "AutoDegradeHandler{" +
            "degradeTxcByFailureThreshold=" + degradeTxcByFailureThreshold +
            ", upgradeTxcBySuccessThreshold=" + upgradeTxcBySuccessThreshold +
            '}';
    }

    private static enum SingletonMaker {
      INSTANCE;
      /**
       * Field initializers run before the enum constructor body, so the handler already exists
       * when the callbacks below are registered and whenever they fire.
       */
      private AutoDegradeHandler autoDegradeHandler = new AutoDegradeHandler();
      public AutoDegradeHandler getAutoDegradeHandler(){
          return autoDegradeHandler;
      }
        SingletonMaker() {
            TxcConfigHolder.getInstance().checkTxcDegradeCount(RpcClient.getVgroup(), new IConfigCallback() {
                @Override
                public void callback(String content) {
                    // A null value leaves the threshold unchanged, and text that does not parse as
                    // an int is logged and also keeps the previous value.
                    if (content != null)  {
                        try {
                            int degradeCount = Integer.parseInt(content);
                            autoDegradeHandler.setDegradeTxcByFailureThreshold(degradeCount);
                        } catch (Throwable throwable) {
                            LoggerInit.logger.warn("Failed to parse txc.degrade.count=" + content);
                        }
                    }
                }
            });
            TxcConfigHolder.getInstance().checkTxcUpgradeCount(RpcClient.getVgroup(), new IConfigCallback() {
                @Override
                public void callback(String content) {
                    if (content != null)  {
                        try {
                            int upgradeCount = Integer.parseInt(content);
                            autoDegradeHandler.setUpgradeTxcBySuccessThreshold(upgradeCount);
                        } catch (Throwable throwable) {
                            LoggerInit.logger.warn("Failed to parse txc.upgrade.count=" + content);
                        }
                    }
                }
            });
            // Logs the thresholds as they stand once both callbacks are registered.
            LoggerInit.logger.info("autoDegradeHandler is inited [" + autoDegradeHandler + "]");
        }
    }

}
