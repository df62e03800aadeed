package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * toDecimal(value[, scale]): the number, or the number written in a string, as a decimal; with a
 * scale (0 or more), rounded half up to that number of decimal places. Null when the value is null.
 */
public class ToDecimal extends AbstractExprLangFunction {

    public ToDecimal() {
        super("toDecimal", RESULT_DECIMAL_CLASS, 1, 2, DselArgType.ANY, DselArgType.NUMBER);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.CONVERSION;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        BigDecimal decimal = exprValue(context, args[0]).bigDecimalValue();
        // Without a second argument, or with a null one, the decimal is returned with its scale
        // unchanged.
        Integer scale = args.length > 1 ? exprValue(context, args[1]).intValue() : null;
        if (decimal == null || scale == null) {
            return decimal;
        }
        if (scale < 0) {
            // A negative scale would make setScale round to tens, hundreds and so on; it is
            // rejected with a function error instead.
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.negativeScale", getName(), scale));
        }
        // Example: 2.345 with scale 2 gives 2.35, and -2.345 gives -2.35, because HALF_UP rounds
        // ties away from zero.
        return decimal.setScale(scale, RoundingMode.HALF_UP);
    }

}
