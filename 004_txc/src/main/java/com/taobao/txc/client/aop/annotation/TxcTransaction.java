package com.taobao.txc.client.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要对目标方法定义为TXC类型事务的话，需要标注这个注解
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface TxcTransaction {

    /** global transaction timeout */
    int timeout() default 60000;

    /** transaction mode */
    TxcModel type() default TxcModel.ATMT;

    /** global transaction effective time, 1 hour */
    int effectiveTime() default 3600000;

    /** target application name */
    String appName() default "default";
}
