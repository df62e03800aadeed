/*
 * Provides the query-language isPresentIn binary operator. It returns the shared present-in
 * evaluation from AbstractPresentInQLFunc unchanged. Operator spellings are looked up in the
 * expression-language IsPresentIn table, and the visitor-based call throws, so evaluation uses
 * extendedCall.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsPresentIn;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;

public class IsPresentInQLFunc extends AbstractPresentInQLFunc implements CustomOpFunction {

    public IsPresentInQLFunc() {
        super("isPresentIn");
    }

    public Kind getKind() {
        return CustomOpFunction.Kind.BINARY;
    }

    public String getOperator(int position) {
        // The position is used directly as an index into OPERATORS; a position outside the array
        // throws ArrayIndexOutOfBoundsException.
        return IsPresentIn.OPERATORS[position];
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Returns the shared result as is. IsNotPresentInQLFunc returns its negation, so both
        // operators change together when the shared logic changes.
        return evalMqlContext(context, evalVisitor, argNodes);
    }

    public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
