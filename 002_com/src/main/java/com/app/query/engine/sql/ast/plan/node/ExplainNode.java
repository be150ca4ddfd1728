/*
 * Immutable plan node holding a single CopyMode, fixed at construction, and dispatched to its own
 * visitor overload.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.a.a.a.d.PlanVisitor;

public class ExplainNode implements PlanNode {

	private final CopyMode mode;

	public CopyMode getMode() {
		return mode;
	}

	public ExplainNode(CopyMode mode) {
		this.mode = mode;
	}

	@Override
	public void accept(PlanVisitor visitor) {
		visitor.visit(this);
	}

}
