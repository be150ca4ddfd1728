/*
 * Builds the TxcTransactionScaner bean from TxcSpringCloudProperties. It fills in defaults for an
 * unset application name and mode, and passes the access and secret keys only when they are set.
 * The bean exists only when txcServerGroup is configured.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.client.aop.TxcTransactionScaner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TxcSpringCloudProperties.class)
public class TxcSpringCloudAutoConfiguration {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private TxcSpringCloudProperties txcSpringCloudProperties;

    /**
     * Spring 4.1 builds a configuration class with its no-argument constructor and injects the
     * fields.
     */
    public TxcSpringCloudAutoConfiguration() {
    }

    /**
     * Lets callers supply both dependencies directly instead of relying on field injection.
     */
    public TxcSpringCloudAutoConfiguration(ApplicationContext applicationContext, TxcSpringCloudProperties txcSpringCloudProperties) {
        this.applicationContext = applicationContext;
        this.txcSpringCloudProperties = txcSpringCloudProperties;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Without a spring.cloud.txc.txcServerGroup property, the scanner bean is not created at all.
     */
    @Bean
    @ConditionalOnProperty(prefix = "spring.cloud.txc", name = "txcServerGroup")
    public TxcTransactionScaner globalTransactionScanner() {
        String applicationName = txcSpringCloudProperties.getTxcAppName();
        // Only a null app name falls back to spring.application.name; an empty one is passed
        // through as is.
        if (applicationName == null) {
            applicationName = applicationContext.getEnvironment().getProperty("spring.application.name");
        }
        String txServiceGroup = txcSpringCloudProperties.getTxcServerGroup();

        int mode = txcSpringCloudProperties.getMode();
        // A mode of 0 is treated as unset and becomes 1; for example, 0 gives 1 while 2 stays 2.
        if (mode == 0) {
            mode = 1;
        }

        TxcTransactionScaner globalTransactionScanner = new TxcTransactionScaner(applicationName, txServiceGroup, mode, txcSpringCloudProperties.getUrl());
        // Null or empty keys are skipped, so the scanner keeps whatever key it had after
        // construction.
        if (!isEmpty(txcSpringCloudProperties.getAccessKey())) {
            globalTransactionScanner.setAccessKey(txcSpringCloudProperties.getAccessKey());
        }
        if (!isEmpty(txcSpringCloudProperties.getSecretKey())) {
            globalTransactionScanner.setSecretKey(txcSpringCloudProperties.getSecretKey());
        }
        return globalTransactionScanner;
    }
}
