/*
 * Mode values, one of which each ExplainNode holds.
 */
package com.app.query.engine.sql.ast.plan.node;

public enum CopyMode {
    DEFAULT,

    INPLACE,

    COPY

}
