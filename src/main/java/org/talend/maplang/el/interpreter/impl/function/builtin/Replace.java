package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * replace(text, search, replacement[, regex[, ignoreCase]]): the text with every occurrence of the
 * searched string replaced. When regex is true, search is a regular expression (Java syntax) and
 * the replacement may refer to its groups ($1); when ignoreCase is true, the case does not count.
 * Null when the text, the searched string or the replacement is null.
 */
public class Replace extends AbstractExprLangFunction {

    public Replace() {
        super("replace", RESULT_STRING_CLASS, 3, 5, DselArgType.STRING, DselArgType.STRING, DselArgType.STRING,
                DselArgType.BOOLEAN, DselArgType.BOOLEAN);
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
        String replacement = exprValue(context, args[2]).stringValue();
        // The optional flags are false when left out.
        boolean regex = args.length > 3 && exprValue(context, args[3]).booleanValue();
        boolean ignoreCase = args.length > 4 && exprValue(context, args[4]).booleanValue();
        if (text == null || search == null || replacement == null) {
            return null;
        }
        // A plain, case-sensitive replacement needs no regular expression.
        if (!regex && !ignoreCase) {
            return text.replace(search, replacement);
        }
        Pattern pattern;
        try {
            // Without regex, LITERAL makes the search string match as written. UNICODE_CASE
            // extends case-insensitive matching beyond ASCII letters.
            pattern = Pattern.compile(search, (regex ? 0 : Pattern.LITERAL)
                    | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        } catch (PatternSyntaxException e) {
            // An invalid expression becomes a function error giving the function name, the
            // expression and the syntax problem.
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidRegex", getName(), search, e.getDescription()), e,
                    null, null);
        }
        // In literal mode the replacement is quoted, so $ and \ in it are not read as group
        // references.
        return pattern.matcher(text).replaceAll(regex ? replacement : Matcher.quoteReplacement(replacement));
    }

}
