package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * right(text, n): the last n characters of the text, or the last n bytes of bytes; the whole text
 * when it is shorter, nothing when n is not positive. Null when the text or n is null.
 */
public class Right extends AbstractExprLangFunction {

    public Right() {
        // The result is a String or a byte[], depending on the first argument.
        super("right", new Class<?>[] { String.class, byte[].class }, 2, DselArgType.ANY, DselArgType.NUMBER);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        ExprValue value = exprValue(context, args[0]);
        Integer count = exprValue(context, args[1]).intValue();
        // A null value or a null count gives null before the bytes test.
        if (value.isNull() || count == null) {
            return null;
        }
        if (value.isBytes()) {
            byte[] bytes = value.bytesValue();
            // The count is clamped to 0..length, so a negative count gives an empty result and a
            // large one the whole value. Example: abcde with 2 gives de.
            return Arrays.copyOfRange(bytes, bytes.length - Math.max(0, Math.min(count, bytes.length)), bytes.length);
        }
        String text = value.stringValue();
        return text.substring(text.length() - Math.max(0, Math.min(count, text.length())));
    }

}
