/*
 * Provides the query-language isNotPresentIn binary operator as the negation of the shared
 * present-in evaluation in AbstractPresentInQLFunc. The operator spellings come from the
 * expression-language IsNotPresentIn table. The visitor-based call throws, so evaluation goes
 * through extendedCall.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNotPresentIn;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;

public class IsNotPresentInQLFunc extends AbstractPresentInQLFunc implements CustomOpFunction {

    public IsNotPresentInQLFunc() {
        super("isNotPresentIn");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Negates the shared result. Argument handling is the same as for isPresentIn; only the
        // boolean is flipped.
        return !evalMqlContext(context, evalVisitor, argNodes);
    }

    public CustomOpFunction.Kind getKind() {
        return CustomOpFunction.Kind.BINARY;
    }

    public String getOperator(int position) {
        // The position indexes the OPERATORS array directly, so a position outside it throws
        // ArrayIndexOutOfBoundsException.
        return IsNotPresentIn.OPERATORS[position];
    }

    public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
