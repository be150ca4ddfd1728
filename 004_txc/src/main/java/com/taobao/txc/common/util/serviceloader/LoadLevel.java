package com.taobao.txc.common.util.serviceloader;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name and priority of an implementation chosen among several; a higher order is preferred.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface LoadLevel {
    String name();

    /**
     * With the default of 0, an implementation that sets a positive order is preferred over one
     * that does not.
     */
    int order() default 0;
}
