/*
 * Joins the text forms of its arguments into one string. call checks that at least one argument is
 * given, then passes the whole array to the static getResult, which other code holding a context
 * can also call directly.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * concat(value, ...): the string values joined; null values are left out.
 */
public class Concat extends AbstractExprLangFunction {

    public Concat() {
        super("concat", RESULT_STRING_CLASS, 1, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(args, 1);
        return getResult(context, args);
    }

    /**
     * The string values of the values joined, null values left out.
     */
    public static Object getResult(ExprLangContext context, Object[] values) {
        // The context's factory wraps each raw value, and stringValue then turns it into text.
        ExprValueFactory factory = ExprValueFactoryImpl.getFactory(context);
        StringBuilder buf = new StringBuilder();
        for (Object value : values) {
            // Nulls add nothing, so ('ab', null, 'c') gives "abc", and arguments that are all null
            // give the empty string rather than null.
            if (value != null) {
                buf.append(factory.create(value).stringValue());
            }
        }
        return buf.toString();
    }

}
