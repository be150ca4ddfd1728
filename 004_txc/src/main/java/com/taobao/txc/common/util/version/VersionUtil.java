package com.taobao.txc.common.util.version;

/**
 * Version of the client, sent when registering with the server: the Implementation-Version of the
 * jar, or DEFAULT_VERSION when run from classes.
 */
public class VersionUtil {
    public static final String DEFAULT_VERSION = "2.0.0";

    public static String getVersion() {
        // The package can be null, and the version is null when the jar has no
        // Implementation-Version.
        String version = VersionUtil.class.getPackage() == null ? null
                : VersionUtil.class.getPackage().getImplementationVersion();
        return version == null ? DEFAULT_VERSION : version;
    }
}
