package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * constantIfBlank(value, constant): the constant when the value is blank (see
 * {@link #isBlank(Object)}), otherwise the value.
 */
public class ConstantIfBlank extends AbstractExprLangFunction {

    public ConstantIfBlank() {
        super("constantIfBlank", RESULT_ANY_CLASS, 2, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        // The constant is returned as it is, even when it is blank itself.
        return isBlank(args[0]) ? args[1] : args[0];
    }

    /**
     * True for null and for the empty string; a string of blanks is not blank.
     */
    public static boolean isBlank(Object value) {
        // Only null or an empty CharSequence is blank; ' ' is not, and values of other classes
        // never are.
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0;
    }

}
