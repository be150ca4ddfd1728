/*
 * Marker type for plan nodes. It adds nothing to Visitable.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.Visitable;

public interface PlanNode extends Visitable {}
