/*
 * Implements SQL LIKE by translating the pattern into a Java regular expression and matching it
 * against the whole text.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * like(text, pattern): true when the whole text matches the SQL LIKE pattern, where % stands for
 * any sequence of characters and _ for any one character; the case counts. False when the text or
 * the pattern is null.
 */
public class Like extends AbstractExprLangFunction {

    public Like() {
        super("like", RESULT_BOOLEAN_CLASS, 2, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        String pattern = exprValue(context, args[1]).stringValue();
        if (text == null || pattern == null) {
            return false;
        }
        // Runs of ordinary characters collect in literal and are flushed through Pattern.quote
        // before each wildcard and at the end, so regex metacharacters such as a dot match
        // themselves; there is no escape for % or _.
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                // Example: pattern a.b%c_ becomes the quoted a.b, then .*, then the quoted c, then
                // a single dot, so it matches a.bXYcZ.
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets % and _ also match line breaks, and matches requires the entire text, so an
        // empty pattern matches only empty text.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

}
