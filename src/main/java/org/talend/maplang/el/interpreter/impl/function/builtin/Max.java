package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * max(value, ...): the greatest of the values that are not null (null when all are). Numbers of
 * different types give a number of the widest of their types (see {@link #getResult}).
 */
public class Max extends AbstractExprLangFunction {

    public Max() {
        super("max", RESULT_NUMBER_CLASSES, 1, DselArgType.ANY);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.MATHS;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(args, 1);
        // Shares the null-skipping loop with min; true selects the greatest value instead of the
        // smallest.
        return Min.fold(context, args, true);
    }

    /**
     * The greater of a and b (a when they are equal). When both are numbers, the result has the
     * wider of their types: BigDecimal, Double, Float, Long, then Integer.
     */
    public static ExprValue getResult(ExprLangContext context, ExprValue a, ExprValue b) {
        // GREATER_OR_EQUAL keeps a on ties, so the earlier argument wins. Example: an Integer 3
        // and a Long 2 give 3, converted to a Long.
        return Min.widen(context, a.compareTo(ELNodeType.GREATER_OR_EQUAL, b) ? a : b, a, b);
    }

}
