package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * indexOf(text, search): the position (from 0) of the first occurrence of the searched string in
 * the text, or -1 when there is none. Null when the text or the searched string is null.
 */
public class IndexOf extends AbstractExprLangFunction {

    public IndexOf() {
        super("indexOf", RESULT_INTEGER_CLASS, 2, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        String search = exprValue(context, args[1]).stringValue();
        // Null, not -1, when either side is null, so a missing value can be told apart from a text
        // that lacks the searched string.
        if (text == null || search == null) {
            return null;
        }
        // An empty searched string gives 0, as String.indexOf does.
        return text.indexOf(search);
    }

}
