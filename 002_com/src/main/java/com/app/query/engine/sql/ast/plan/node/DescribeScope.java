/*
 * Values for the scope field of a DescribeNode.
 */
package com.app.query.engine.sql.ast.plan.node;

public enum DescribeScope {
    PARTITION_NAMES,
    ALL
}
