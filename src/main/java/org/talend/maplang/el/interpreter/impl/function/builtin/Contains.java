package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Locale;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * contains(text, search[, ignoreCase]): true when the text contains the searched string, without
 * regard to case when ignoreCase is true. False when the text or the searched string is null.
 */
public class Contains extends AbstractExprLangFunction {

    public Contains() {
        super("contains", RESULT_BOOLEAN_CLASS, 2, 3, DselArgType.STRING, DselArgType.STRING, DselArgType.BOOLEAN);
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
        // The third argument is evaluated only when it is given.
        boolean ignoreCase = args.length > 2 && exprValue(context, args[2]).booleanValue();
        if (text == null || search == null) {
            return false;
        }
        if (ignoreCase) {
            // Locale.ROOT keeps the lowering the same on every default locale; the Turkish dotless
            // i rule does not apply.
            return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
        }
        // An empty search string is found in any non-null text.
        return text.contains(search);
    }

}
