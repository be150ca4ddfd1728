package com.taobao.txc.common.util.http;

/**
 * Credentials sent with a console write: access key, application name, vgroup and the request
 * digest, as the CS-AK, CS-AppName, CS-Vgroup and CS-Digest headers. A null member is not sent.
 */
public class HttpSecurity {

    private String accessKey;
    private String appName;
    private String vgroup;
    private String digest;

    /**
     * Leaves all four members null, so no header is sent until a setter fills one.
     */
    public HttpSecurity() {
    }

    /**
     * Each argument may be null. That member's header is then left out, and the others are still
     * sent.
     */
    public HttpSecurity(String accessKey, String appName, String vgroup, String digest) {
        this.accessKey = accessKey;
        this.appName = appName;
        this.vgroup = vgroup;
        this.digest = digest;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVgroup() {
        return vgroup;
    }

    public void setVgroup(String vgroup) {
        this.vgroup = vgroup;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * Any member may be null and prints as "null".
     */
    @Override
    public String toString() {
        // The digest is left out so that it does not end up in logs.
        return String.format("HttpSecurity[ak=%s, app=%s, vgroup=%s]", accessKey, appName, vgroup);
    }
}
