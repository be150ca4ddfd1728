package com.taobao.txc.resourcemanager.mt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the try method of an MT branch on a service interface. MtBranchInterceptor registers a
 * branch named name() when the method runs in a global transaction; on the server's phase two,
 * MtResourceManager calls the service's commitMethod() or rollbackMethod(), each taking
 * (String xid, long branchId, String udata).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MtBranch {

    /**
     * Branch name, unique across all MT services of the application.
     */
    String name();

    /**
     * Name of the commit (confirm) method of the service.
     */
    String commitMethod() default MTContext.BUILDIN_SUPPORT_DEFAULT_CONFIRM_METHOD_NAME;

    /**
     * Name of the rollback (cancel) method of the service.
     */
    String rollbackMethod() default MTContext.BUILDIN_SUPPORT_DEFAULT_CANCEL_METHOD_NAME;
}
