/*
 * Window frame kinds, stored on a WindowSpec through setFrame.
 */
package com.app.query.engine.sql.ast.plan.node;

public enum FrameType {
    RANGE,
    IN
}
