/*
 * Adapts the base expression interpreter so its evaluation visitor also carries the MQL
 * interpreter context, and lets callers replace the evaluation context that visitor uses.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;

public class MqlExprInterpreterImpl extends ExprInterpreterImpl {

    private MqlInterpreterContext interpreterContext;

    public MqlExprInterpreterImpl(MqlInterpreterContext interpreterContext, ExprLangContext context) {
        super(context);
        this.interpreterContext = interpreterContext;
    }

    @Override
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        // Builds the visitor from both the language context and the stored MQL interpreter
        // context.
        return new MqlExprEvalVisitorImpl(interpreterContext, context);
    }

    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        // The cast assumes the visitor came from createExprEvalVisitor above.
        MqlExprEvalVisitorImpl visitor = (MqlExprEvalVisitorImpl) getExprEvalVisitor();
        visitor.setExprEvalContext(exprEvalContext);
    }


}
