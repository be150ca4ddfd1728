/*
 * STUB: stands in for com.taobao.diamond.manager.ManagerListener of the Taobao Diamond config
 * client (no public Maven artifact). Callback told when a dataId/group content changes.
 */
package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

public interface ManagerListener {

    /**
     * Executor that runs receiveConfigInfo; null means the notifying thread runs it.
     */
    Executor getExecutor();

    /**
     * New content of the watched dataId/group; null when it was removed.
     */
    void receiveConfigInfo(String configInfo);
}
