/*
 * Keeps per-thread key/value context in a thread-local HashMap, so each thread sees only its own
 * data; the user-data methods all read and write through getRpcContext.
 */
package com.taobao.txc.common.context;

import com.taobao.txc.common.util.serviceloader.LoadLevel;

import java.util.HashMap;
import java.util.Map;

@LoadLevel(name = "TxcContextOperateByThreadLocal", order = 1)
public class TxcContextOperateByThreadLocal implements ITxcContextOperate {

    /**
     * Each thread gets its map on first access; nothing here clears it, so entries last for the
     * thread's lifetime unless removed.
     */
    private static final ThreadLocal<Map<Object, Object>> threadContext = new MapThreadLocal();

    private static class MapThreadLocal extends ThreadLocal<Map<Object, Object>> {
        @Override
        protected Map<Object, Object> initialValue() {
            return new HashMap<Object, Object>() {
                @Override
                public Object put(Object key, Object value) {
                    return super.put(key, value);
                }
            };
        }
    }

    @Override
    public String getUserData(String key) {
        // Values put straight into getRpcContext that are not Strings make this cast throw
        // ClassCastException.
        return (String) getRpcContext().get(key);
    }

    @Override
    public String putUserData(String key, String value) {
        return (String) getRpcContext().put(key, value);
    }

    @Override
    public String removeUserData(String key) {
        return (String) getRpcContext().remove(key);
    }

    @Override
    public Map<Object, Object> getRpcContext() {
        return threadContext.get();
    }

    /**
     * Always reports success.
     */
    @Override
    public boolean isSucessed() {
        return true;
    }
}
