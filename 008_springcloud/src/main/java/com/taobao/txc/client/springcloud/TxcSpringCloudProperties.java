package com.taobao.txc.client.springcloud;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the txc client in a Spring Cloud application, bound from spring.cloud.txc.*:
 * txcAppName (spring.application.name when unset), txcServerGroup (the vgroup; the scanner is only
 * created when it is set), mode (0 counts as 1), url (the console config url, Diamond when empty)
 * and the accessKey / secretKey of the console.
 */
@ConfigurationProperties(prefix = "spring.cloud.txc")
public class TxcSpringCloudProperties {

    private String txcAppName;

    private String txcServerGroup;

    /**
     * An int, so an absent property binds as 0, which the class comment says counts as 1.
     */
    private int mode;

    private String url;

    /**
     * The accessKey and secretKey are held as plain strings and are passed to nothing in this
     * class.
     */
    private String accessKey;

    private String secretKey;

    /**
     * The accessors keep the bean-property names that the spring.cloud.txc.* keys bind to, e.g.
     * spring.cloud.txc.txcAppName.
     */
    public String getTxcAppName() {
        return txcAppName;
    }

    public void setTxcAppName(String txcAppName) {
        this.txcAppName = txcAppName;
    }

    public String getTxcServerGroup() {
        return txcServerGroup;
    }

    public void setTxcServerGroup(String txcServerGroup) {
        this.txcServerGroup = txcServerGroup;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
