package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * subStringAfter(text, delimiter): the part of the text after the first occurrence of the delimiter; an empty string when the delimiter is not in the text. Null when the text or the delimiter is null.
 */
public class SubStringAfter extends AbstractExprLangFunction {

    public SubStringAfter() {
        super("subStringAfter", RESULT_STRING_CLASS, 2, DselArgType.STRING, DselArgType.STRING);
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
        // Null, not an empty string, when either side is null.
        if (text == null || delimiter == null) {
            return null;
        }
        int index = text.indexOf(delimiter);
        // Skips the whole delimiter, not one character. An empty delimiter is found at 0, giving
        // the whole text. Example: a=b=c with = gives b=c.
        return index < 0 ? "" : text.substring(index + delimiter.length());
    }

}
