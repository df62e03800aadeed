/*
 * Evaluates the function form of the less-or-equal comparison, delegating to compareTo with the
 * LOWER_OR_EQUAL node type on the two wrapped arguments.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * lowerOrEqual(a, b): true when a is less than or equal to b, as with the comparison operator.
 */
public class LowerOrEqual extends AbstractExprLangFunction {

    public LowerOrEqual() {
        super("lowerOrEqual", RESULT_BOOLEAN_CLASS, 2, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.LOGICAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        // Equal operands satisfy this test, so lowerOrEqual(5, 5) yields true where lower(5, 5)
        // yields false; args[0] is the left operand and args[1] the right.
        return exprValue(context, args[0]).compareTo(ELNodeType.LOWER_OR_EQUAL, exprValue(context, args[1]));
    }

}
