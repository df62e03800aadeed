/*
 * Tests whether a text begins with a prefix, after turning both arguments into strings through
 * exprValue.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * startsWith(text, prefix): true when the text starts with the prefix. False when either is null.
 */
public class StartsWith extends AbstractExprLangFunction {

    public StartsWith() {
        super("startsWith", RESULT_BOOLEAN_CLASS, 2, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        String prefix = exprValue(context, args[1]).stringValue();
        // The short-circuit order keeps startsWith from running on null, and either null gives
        // false rather than null; an empty prefix gives true, so startsWith("abc", "") is true
        // while startsWith("abc", "bc") is false.
        return text != null && prefix != null && text.startsWith(prefix);
    }

}
