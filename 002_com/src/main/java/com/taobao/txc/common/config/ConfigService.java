/*
 * Contract for reading config by dataId and group and for subscribing to changes. It holds the two
 * shared implementations, and service names defaultService.
 */
package com.taobao.txc.common.config;

import java.io.IOException;

public interface ConfigService {
    public static ConfigService defaultService = new DefaultConfigService();
    public static ConfigService centerService = new CenterConfigService();
    public static ConfigService service = defaultService;

    String getConfig(String dataId, String group, long timeout) throws IOException;

    String getConfigWithRetry(String dataId, String group);

    void removeListener(String dataId, String group, ConfigListener listener);

    void addListener(String dataId, String group, ConfigListener listener);

}
