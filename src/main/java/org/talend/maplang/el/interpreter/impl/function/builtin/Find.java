package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprValueFactoryImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * find(text, regex[, flags...]): true when the regular expression (Java syntax) is found in the
 * text. False when the text or the expression is null.
 * <p>
 * Up to 5 flag arguments may follow; each is a string of flag letters: i (ignore case), m
 * (multi-line: ^ and $ match at line ends), s (. matches line ends), u (Unicode case folding), x
 * (blanks and # comments are ignored in the expression).
 * </p>
 */
public class Find extends AbstractExprLangFunction {

    public Find() {
        // From 2 to 7 arguments: text, regex, then up to 5 flag strings.
        super("find", RESULT_BOOLEAN_CLASS, 2, 7, DselArgType.STRING, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        // Compiled before the text is checked, so a bad expression or flag raises an error even
        // when the text is null.
        Pattern pattern = compilePattern(context, getName(), args);
        // find, not matches: a match anywhere is enough, and anchors are needed to match the whole
        // text.
        return text != null && pattern != null && pattern.matcher(text).find();
    }

    /**
     * The expression of args[1] with the flags of the arguments after it; null when the expression
     * is null.
     */
    static Pattern compilePattern(ExprLangContext context, String functionName, Object... args) {
        String regex = ExprValueFactoryImpl.getFactory(context).create(args[1]).stringValue();
        if (regex == null) {
            return null;
        }
        int flags = 0;
        for (int i = 2; i < args.length; i++) {
            String letters = ExprValueFactoryImpl.getFactory(context).create(args[i]).stringValue();
            // A null flag argument adds no flags. Letters are ORed, so 'im' equals 'i', 'm', and
            // repeating a letter changes nothing.
            for (char letter : (letters == null ? "" : letters).toCharArray()) {
                flags |= flag(functionName, letter);
            }
        }
        try {
            return Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidRegex", functionName, regex, e.getDescription()), e,
                    null, null);
        }
    }

    private static int flag(String functionName, char letter) {
        switch (letter) {
        case 'i':
            return Pattern.CASE_INSENSITIVE;
        case 'm':
            return Pattern.MULTILINE;
        case 's':
            return Pattern.DOTALL;
        case 'u':
            // Has an effect only together with i.
            return Pattern.UNICODE_CASE;
        case 'x':
            return Pattern.COMMENTS;
        default:
            // Any other letter, including an upper-case one, is an error.
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidRegexFlag", functionName, String.valueOf(letter)));
        }
    }

}
