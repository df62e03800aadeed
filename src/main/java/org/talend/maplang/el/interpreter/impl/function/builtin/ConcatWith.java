package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * concatWith(delimiter, value, ...): the string values joined with the delimiter between them; null
 * values are left out, and a null delimiter is an empty one.
 */
public class ConcatWith extends AbstractExprLangFunction {

    public ConcatWith() {
        // The delimiter and at least one value.
        super("concatWith", RESULT_STRING_CLASS, 2, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(args, 2);
        return getResult(context, args);
    }

    /**
     * values[0] is the delimiter; the string values of the others are joined with it, null values
     * left out.
     */
    public static Object getResult(ExprLangContext context, Object[] values) {
        ExprValueFactory factory = ExprValueFactoryImpl.getFactory(context);
        // A null delimiter joins with nothing.
        String delimiter = values[0] != null ? factory.create(values[0]).stringValue() : "";
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        // With only the delimiter given, the result is an empty string.
        for (int i = 1; i < values.length; i++) {
            if (values[i] != null) {
                // The delimiter goes only between non-null values: concatWith('-', 'a', null, 'b')
                // gives 'a-b', not 'a--b'.
                if (!first) {
                    buf.append(delimiter);
                }
                buf.append(factory.create(values[i]).stringValue());
                first = false;
            }
        }
        return buf.toString();
    }

}
