package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * x isPresentIn [item, ...]: true when the value of x is one of the items.
 */
public class IsPresentIn extends AbstractPresentInFunc implements CustomOpFunction {

    /** The operator word, written between the operands. */
    public static final String[] OPERATORS = { "isPresentIn" };

    public IsPresentIn() {
        super("isPresentIn");
    }

    @Override
    public Kind getKind() {
        return Kind.BINARY;
    }

    @Override
    public String getOperator(int position) {
        // Only position 0 exists for a BINARY operator; any other position throws
        // ArrayIndexOutOfBoundsException.
        return OPERATORS[position];
    }

    @Override
    public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes)
            throws ExprLangFunctionException {
        // Argument nodes, not values, are passed so the shared membership test evaluates them
        // itself through the visitor.
        return isPresentIn(evalVisitor, argNodes);
    }

}
