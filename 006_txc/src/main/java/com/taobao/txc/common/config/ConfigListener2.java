package com.taobao.txc.common.config;

/**
 * Name under which the executor code watches a dataId/group: a listener told the whole new
 * content on each change, the same as ITxcManagerListener.
 */
public interface ConfigListener2 extends ITxcManagerListener {
}
