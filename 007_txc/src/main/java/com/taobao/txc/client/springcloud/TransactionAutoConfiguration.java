/*
 * Registers the transaction scanner bean, filling it from the bound TxcSpringCloudProperties: the
 * name, server group, mode and URL go to its constructor, and the access and secret keys are set
 * afterwards. The bean is built after both fields are injected or passed in.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.client.aop.TxcTransactionScaner;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 事务配置
 *
 */
@Configuration
@EnableConfigurationProperties(TxcSpringCloudProperties.class)
public class TransactionAutoConfiguration {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private TxcSpringCloudProperties txcProperties;

    /**
     * Spring 4.1 builds a configuration class with its no-argument constructor and injects the
     * fields.
     */
    public TransactionAutoConfiguration() {
    }

    /**
     * Lets the class be built outside Spring with both collaborators given;
     * globalTransactionScanner reads both, so neither may be null.
     */
    public TransactionAutoConfiguration(ApplicationContext applicationContext, TxcSpringCloudProperties txcProperties) {
        this.applicationContext = applicationContext;
        this.txcProperties = txcProperties;
    }

    @Bean
    public TxcTransactionScaner globalTransactionScanner() {
        // Only a null configured name falls back to spring.application.name; an empty string is
        // kept as is.
        String applicationName = txcProperties.getTxcAppName() == null ? applicationContext.getEnvironment().getProperty("spring.application.name") : txcProperties.getTxcAppName();
        String txServiceGroup = txcProperties.getTxcServerGroup();
        // Mode 0, the int default when nothing is configured, becomes 1; any other value, such as
        // 2, passes through unchanged.
        int mode = txcProperties.getMode() == 0 ? 1 : txcProperties.getMode();
        TxcTransactionScaner txcTransactionScaner = new TxcTransactionScaner(applicationName, txServiceGroup, mode, txcProperties.getUrl());
        // Keys are set only when non-empty, so a null or empty key leaves the scanner's own value
        // untouched.
        if (StringUtils.isNotEmpty(txcProperties.getAccessKey())) {
            txcTransactionScaner.setAccessKey(txcProperties.getAccessKey());
        }
        if (StringUtils.isNotEmpty(txcProperties.getSecretKey())) {
            txcTransactionScaner.setSecretKey(txcProperties.getSecretKey());
        }
        return txcTransactionScaner;
    }
}
