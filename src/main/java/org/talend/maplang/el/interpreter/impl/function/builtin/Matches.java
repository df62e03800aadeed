package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * matches(text, regex[, flags...]): true when the whole text matches the regular expression (Java
 * syntax). False when the text or the expression is null. The flags are those of {@link Find}.
 */
public class Matches extends AbstractExprLangFunction {

    public Matches() {
        // From 2 to 7 arguments: the text, the expression, then up to five flags.
        super("matches", RESULT_BOOLEAN_CLASS, 2, 7, DselArgType.STRING, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        // Find compiles the expression with any flags and uses the function name in its errors. A
        // null pattern counts as no match, giving false.
        Pattern pattern = Find.compilePattern(context, getName(), args);
        return text != null && pattern != null && pattern.matcher(text).matches();
    }

}
