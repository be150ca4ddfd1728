/*
 * A function call whose visible name is supplied by the caller. The base name is fixed to
 * "_USER_DEF", while getName returns udfName.
 */
package com.app.query.engine.sql.ast.plan.function;

import com.app.query.engine.sql.ast.Column;
import com.a.a.a.d.PlanVisitor;

import java.util.List;

public class UserDefinedFunction extends BaseFunction {
    private final String udfName;

    public UserDefinedFunction(String udfName, List<Column> args) {
        super("_USER_DEF", args);
        this.udfName = udfName;
    }

    /**
     * Keeps udfName and sends the new arguments through the base constructor's null, empty and
     * copy rules.
     */
    @Override
    public BaseFunction withArgs(List<Column> args) {
        return new UserDefinedFunction(udfName, args);
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getName() {
        return udfName;
    }
}
