/*
 * Builds a dynamic-proxy handler that forwards each call to one TxcStatement, and before an
 * execute or executeUpdate call first runs that wrapper's resetUpdateCount and resetIsBatch
 * methods through reflection. The reflective Method objects are looked up once, on first
 * construction, and kept in a static map shared by all handlers, keyed by wrapper class name.
 * Calls are dispatched by invoke, and invokeTarget unwraps reflection errors so callers see the
 * target's own exception.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.jdbc.TxcStatement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TxcStatementWrapperProxy implements InvocationHandler {

    /**
     * The single statement that every proxied call is forwarded to.
     */
    private TxcStatement txcStatement;

    // wrapper class name -> reset methods to call before execute/executeUpdate
    private static Map<String, ArrayList<Method>> preInvokeMethodMapList = new HashMap<String, ArrayList<Method>>();

    /**
     * Set only after init succeeds, so a failed init leaves it false and the next construction
     * tries again; volatile lets the unsynchronized first check see a filled map.
     */
    private static volatile boolean isInit = false;

    public TxcStatementWrapperProxy(TxcStatement txcStatement) {
        this.txcStatement = txcStatement;
        if (!isInit) {
            // Double-checked locking: the outer check skips the lock once init is done, and the
            // inner one stops two threads that both saw false from building the map twice.
            synchronized (TxcStatementWrapperProxy.class) {
                if (!isInit) {
                    try {
                       init();
                        isInit = true;
                    } catch (Exception e) {
                        throw new TxcException("init TxcStatementWrapperProxy failed:" + e.getCause() + ", " + e.getMessage());
                    }
                }
            }
        }
    }

    private static void init() throws NoSuchMethodException {
        ArrayList<Method> stsMethods = new ArrayList<Method>();
        Class<TxcStatementWrapper> txcStatementWrapperClass = TxcStatementWrapper.class;
        // getDeclaredMethod also finds non-public methods and throws NoSuchMethodException if the
        // name is absent, which the constructor turns into a TxcException; setAccessible lets the
        // method be invoked even when it is not public.
        Method resetUpdateCountMethod = txcStatementWrapperClass.getDeclaredMethod("resetUpdateCount");
        resetUpdateCountMethod.setAccessible(true);
        stsMethods.add(resetUpdateCountMethod);
        Method reSetIsBatchMethod = txcStatementWrapperClass.getDeclaredMethod("resetIsBatch");
        reSetIsBatchMethod.setAccessible(true);
        stsMethods.add(reSetIsBatchMethod);
        preInvokeMethodMapList.put(TxcStatementWrapper.class.getName(), stsMethods);

        ArrayList<Method> pstsMethods = new ArrayList<Method>();
        Class<TxcPreparedStatementWrapper> txcPreparedStatementWrapperClass = TxcPreparedStatementWrapper.class;
        Method pResetUpdateCountMethod = txcPreparedStatementWrapperClass.getDeclaredMethod("resetUpdateCount");
        pResetUpdateCountMethod.setAccessible(true);
        pstsMethods.add(pResetUpdateCountMethod);
        Method pReSetIsBatchMethod = txcPreparedStatementWrapperClass.getDeclaredMethod("resetIsBatch");
        pReSetIsBatchMethod.setAccessible(true);
        pstsMethods.add(pReSetIsBatchMethod);
        preInvokeMethodMapList.put(TxcPreparedStatementWrapper.class.getName(), pstsMethods);
    }

    @Override
    public Object invoke(Object proxy, Method method,
                         Object[] args) throws Throwable {
        // Matching is by name only, so every overload of execute and executeUpdate gets the
        // resets, while executeQuery, executeBatch and all other methods pass straight through.
        if (method.getName().equals("executeUpdate") || method.getName().equals("execute")) {
            ArrayList<Method> preInvokeMethodList = null;
            if (txcStatement instanceof TxcPreparedStatementWrapper) {
                // The list is fetched by the runtime class name, and its methods run in list
                // order: update count first, then the batch flag.
                preInvokeMethodList = preInvokeMethodMapList.get(((TxcPreparedStatementWrapper)txcStatement).getClass().getName());
                for (Method m : preInvokeMethodList) {
                    m.invoke((TxcPreparedStatementWrapper) txcStatement);
                }
                // An exception from the target is unwrapped from InvocationTargetException and
                // rethrown as the original SQLException.
                return invokeTarget(method, (TxcPreparedStatementWrapper)txcStatement, args);
            } if (txcStatement instanceof TxcStatementWrapper) {
                preInvokeMethodList = preInvokeMethodMapList.get(((TxcStatementWrapper)txcStatement).getClass().getName());
                for (Method m : preInvokeMethodList) {
                    m.invoke((TxcStatementWrapper) txcStatement);
                }
                return invokeTarget(method, (TxcStatementWrapper)txcStatement, args);
            }
        }
        // Non-execute calls, and execute calls on a statement of neither wrapper type, are
        // forwarded unchanged.
        return invokeTarget(method, txcStatement, args);
    }

    /**
     * Only InvocationTargetException is unwrapped; errors from the reflective call itself, such as
     * a wrong argument count, propagate as thrown.
     */
    private static Object invokeTarget(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
