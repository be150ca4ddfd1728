/*
 * Runtime retention lets register() find this annotation through reflection on method objects.
 */
package com.taobao.txc.mt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MtBranch {
    String branchName();
    String prepareMethod();
    String commitMethod();
}
