package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * subStringBefore(text, delimiter): the part of the text before the first occurrence of the delimiter; the whole text when the delimiter is not in it. Null when the text or the delimiter is null.
 */
public class SubStringBefore extends AbstractExprLangFunction {

    public SubStringBefore() {
        super("subStringBefore", RESULT_STRING_CLASS, 2, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        String delimiter = exprValue(context, args[1]).stringValue();
        if (text == null || delimiter == null) {
            return null;
        }
        int index = text.indexOf(delimiter);
        // Example: a=b=c with = gives a. An empty delimiter is found at 0, so the result is empty.
        // A missing delimiter keeps the whole text.
        return index < 0 ? text : text.substring(0, index);
    }

}
