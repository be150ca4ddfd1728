package com.taobao.txc.context.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.txc.common.context.ITxcContextOperate;
import com.taobao.txc.common.util.serviceloader.LoadLevel;

/**
 * Context operations backed by EagleEye.
 */
@LoadLevel(name = "TxcContextOperateByEagleeye", order = 2)
public class TxcContextOperateByEagleeye implements ITxcContextOperate {

    /**
     * The user-data and RPC context methods call EagleEye directly, so they fail if that class
     * cannot be loaded; check isSucessed first.
     */
    @Override
    public String getUserData(String key) {
        return EagleEye.getUserData(key);
    }
    @Override
    public String putUserData(String key, String value) {
        return EagleEye.putUserData(key, value);
    }
    @Override
    public String removeUserData(String key) {
        return EagleEye.removeUserData(key);
    }
    @Override
    public Object getRpcContext() {
        return EagleEye.getRpcContext();
    }

    /**
     * Any Throwable from loading the class, including linkage errors, yields false instead of
     * propagating.
     */
    @Override
    public boolean isSucessed() {
        boolean isOk = false;
        try{
            Class.forName("com.taobao.eagleeye.EagleEye");
            isOk = true;
        }catch(Throwable e){
            //do nothing;
        }
        return isOk;
    }
}
