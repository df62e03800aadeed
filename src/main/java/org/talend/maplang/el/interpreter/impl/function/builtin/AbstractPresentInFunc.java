package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Base of the operators that tell whether a value is one of the items of an array written in the
 * expression: {@code x isPresentIn [1, 2]}. They get their operand nodes: the left operand is
 * evaluated, then the items one by one until one is equal to it.
 */
public abstract class AbstractPresentInFunc extends AbstractExprLangFunction {

    protected AbstractPresentInFunc(String name) {
        // Two operands: the value and the array of items.
        super(name, RESULT_BOOLEAN_CLASS, 2, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.LOGICAL;
    }

    @Override
    public boolean isExtendedSyntax() {
        return true;
    }

    /**
     * Two operands, the right one an array.
     */
    @Override
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        // The right operand must be an array literal, since its child nodes are evaluated as the
        // items; an expression that yields an array is rejected.
        if (argNodes[1].getType() != ELNodeType.ARRAY) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.arrayExpected", getName()), null,
                    dslContent, argNodes[1].getFullRange());
        }
    }

    @Override
    public abstract Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes)
            throws ExprLangFunctionException;

    /**
     * True when the value of the left operand is equal to one of the items of the array; items that
     * cannot be compared with it are not equal to it.
     */
    protected boolean isPresentIn(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Checked again at call time with no DslContent, because call receives the raw nodes.
        validateArguments(null, argNodes);
        // The left operand is evaluated once, before any item.
        ExprValue value = argNodes[0].accept(evalVisitor);
        // Items are evaluated only until one is equal; later items are not evaluated, and an empty
        // array gives false.
        for (ELNode itemNode : argNodes[1].getChildren()) {
            try {
                // A failed comparison counts as not equal, so items of mixed types do not fail the
                // whole test.
                if (value.isEqualTo(itemNode.accept(evalVisitor))) {
                    return true;
                }
            } catch (ExprValueException e) {
                // not comparable, so not equal
            }
        }
        return false;
    }

}
