/*
 * Values for the scope field of a ShowNode.
 */
package com.app.query.engine.sql.ast.plan.node;

public enum ShowScope {
    PARTITION_NAMES,
    ALL
}
