package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * translate(text, fromCharacters, toCharacters): the text where each character found in
 * fromCharacters is replaced by the character at the same position in toCharacters, or removed
 * when toCharacters is shorter; other characters are kept. When a character appears several times
 * in fromCharacters, its first position counts. Null when an argument is null.
 */
public class Translate extends AbstractExprLangFunction {

    public Translate() {
        super("translate", RESULT_STRING_CLASS, 3, DselArgType.STRING, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        String text = exprValue(context, args[0]).stringValue();
        String from = exprValue(context, args[1]).stringValue();
        String to = exprValue(context, args[2]).stringValue();
        if (text == null || from == null || to == null) {
            return null;
        }
        // Sized to the text, since the result is never longer.
        StringBuilder buf = new StringBuilder(text.length());
        // Works one char at a time, so each half of a surrogate pair is looked up separately.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // indexOf returns the first position, so a character repeated in from always uses its
            // first mapping.
            int index = from.indexOf(c);
            if (index < 0) {
                buf.append(c);
            } else if (index < to.length()) {
                buf.append(to.charAt(index));
            }
        }
        return buf.toString();
    }

}
