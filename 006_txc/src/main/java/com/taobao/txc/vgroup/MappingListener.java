/*
 * Reacts to a change in a virtual group's mapping by rebuilding the group list through
 * VgroupMappingManager.updateGroupList, holding the manager's lock as subscribe does.
 */
package com.taobao.txc.vgroup;

import com.taobao.txc.common.config.ConfigListener2;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.rpc.util.AddressWatcher;

import java.util.concurrent.Executor;

class MappingListener implements ConfigListener2 {

    @Override
    public Executor getExecutor() {
        return null;
    }

    final VgroupMappingManager outer;

    MappingListener(VgroupMappingManager vgroupMappingManager) {
        this.outer = vgroupMappingManager;
    }

    @Override
    public void receiveConfigInfo(String content) {
        synchronized (outer) {
            try {
                VgroupMappingManager.logger.info("vgroup mapping changed to:" + content);
                // A null listener makes updateGroupList reuse the current watcher's
                // AddressWatcher. If the latch wait inside is interrupted, the interruption is
                // only logged.
                outer.updateGroupList(content, (AddressWatcher) null);
            } catch (InterruptedException e) {
                VgroupMappingManager.logger.error(TxcErrCode.DiamondAddVgroupListenerError, e);
            }
        }
    }
}
