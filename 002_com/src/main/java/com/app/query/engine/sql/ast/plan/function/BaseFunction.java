/*
 * Base for function calls in the plan tree. It holds a function name and its argument columns, and
 * passes itself to the visitor's BaseFunction overload. Subclasses build copies over new arguments
 * through withArgs.
 */
package com.app.query.engine.sql.ast.plan.function;

import com.app.query.engine.sql.ast.Column;
import com.app.query.engine.sql.ast.plan.BaseExpr;
import com.a.a.a.d.PlanVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFunction extends BaseExpr {

    protected final String name;

    /**
     * Returns a one-element ArrayList, so the constructor keeps it by reference instead of copying
     * it.
     */
    protected static List<Column> singletonList(Column arg) {
        List<Column> args = new ArrayList<Column>(1);
        args.add(arg);
        return args;
    }

    protected final List<Column> args;

    public BaseFunction(String name, List<Column> args) {
        this.name = name;
        // A null or empty input becomes the shared immutable empty list. An ArrayList is stored by
        // reference, so the caller's later edits show here. Any other list is copied into a new
        // ArrayList.
        if (args == null || args.isEmpty()) {
            this.args = Collections.emptyList();
        } else if (args instanceof ArrayList) {
            this.args = args;
        } else {
            this.args = new ArrayList<Column>(args);
        }
    }

    public void reset() {

    }

    public List<Column> getArgs() {
        return args;
    }

    public String getName() {
        return name;
    }

    @Override
    public Column toColumn(boolean isPushConst) {
        return super.toColumn(isPushConst);
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public abstract BaseFunction withArgs(List<Column> args);
}
