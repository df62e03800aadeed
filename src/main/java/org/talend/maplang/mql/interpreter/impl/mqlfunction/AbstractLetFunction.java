/*
 * Base for let-style variable functions: it passes the variable name and expression upward, routes
 * visitors to visitLet, and prints with the "let" keyword.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;

public abstract class AbstractLetFunction extends AbstractVariableFunction {

    protected AbstractLetFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        // Double dispatch: the visitor's let-specific method gets this instance, and its result is
        // returned unchanged.
        return visitor.visitLet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "let");
    }

}
