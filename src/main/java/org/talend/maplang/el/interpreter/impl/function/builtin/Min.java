package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * min(value, ...): the smallest of the values that are not null (null when all are). Numbers of
 * different types give a number of the widest of their types (see {@link #getResult}).
 */
public class Min extends AbstractExprLangFunction {

    /**
     * Order matters: rank uses the array index as the width, so a type later in the array is
     * wider.
     */
    private static final ExprValueType[] NUMERIC_TYPES_BY_WIDTH = { ExprValueType.INTEGER, ExprValueType.LONG,
            ExprValueType.FLOAT, ExprValueType.DOUBLE, ExprValueType.BIGDECIMAL };

    public Min() {
        super("min", RESULT_NUMBER_CLASSES, 1, DselArgType.ANY);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.MATHS;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(args, 1);
        return fold(context, args, false);
    }

    /**
     * The smaller of a and b (a when they are equal). When both are numbers, the result has the
     * wider of their types: BigDecimal, Double, Float, Long, then Integer.
     */
    public static ExprValue getResult(ExprLangContext context, ExprValue a, ExprValue b) {
        // LOWER_OR_EQUAL keeps a on ties, so among equal values the earlier argument wins before
        // widening.
        return widen(context, a.compareTo(ELNodeType.LOWER_OR_EQUAL, b) ? a : b, a, b);
    }

    /**
     * The smallest (or greatest) of the values that are not null.
     */
    static Object fold(ExprLangContext context, Object[] args, boolean greatest) {
        // Stays null until a non-null argument appears, so a call whose arguments are all null
        // returns null.
        ExprValue result = null;
        for (Object arg : args) {
            if (arg != null) {
                // Each non-null argument is wrapped by the context's factory, so comparison and
                // widening work on expression values.
                ExprValue value = ExprValueFactoryImpl.getFactory(context).create(arg);
                if (result == null) {
                    result = value;
                } else {
                    result = greatest ? Max.getResult(context, result, value) : getResult(context, result, value);
                }
            }
        }
        // Unwrapped back to the plain value for the caller.
        return result != null ? result.getValue() : null;
    }

    /**
     * The chosen value converted to the wider numeric type of a and b, when both are numbers.
     */
    static ExprValue widen(ExprLangContext context, ExprValue chosen, ExprValue a, ExprValue b) {
        // Non-numeric pairs and pairs of the same type are returned as chosen; only a mixed
        // numeric pair may need converting.
        if (!a.isNumeric() || !b.isNumeric() || a.getType() == b.getType()) {
            return chosen;
        }
        // Example: Integer 5 and Double 2.0 rank 0 and 3, so Double is widest; min returns 2.0 as
        // is, while max converts 5 to 5.0.
        ExprValueType widest = rank(a.getType()) >= rank(b.getType()) ? a.getType() : b.getType();
        if (chosen.getType() == widest) {
            return chosen;
        }
        return ExprValueFactoryImpl.getFactory(context).create(chosen.toValue(widest));
    }

    private static int rank(ExprValueType type) {
        for (int i = 0; i < NUMERIC_TYPES_BY_WIDTH.length; i++) {
            if (NUMERIC_TYPES_BY_WIDTH[i] == type) {
                return i;
            }
        }
        // A numeric type missing from the table ranks below every listed type.
        return -1;
    }

}
