package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * subString(text, begin, end): the characters of the text (or the bytes of bytes) from position
 * begin included to position end excluded, positions counted from 0. Positions beyond the text are
 * taken as its end, negative ones as 0; nothing when end is not after begin. Null when an argument
 * is null.
 */
public class SubString extends AbstractExprLangFunction {

    public SubString() {
        super("subString", new Class<?>[] { String.class, byte[].class }, 3, DselArgType.ANY, DselArgType.NUMBER,
                DselArgType.NUMBER);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        ExprValue value = exprValue(context, args[0]);
        Integer begin = exprValue(context, args[1]).intValue();
        Integer end = exprValue(context, args[2]).intValue();
        // Any null among the three arguments gives null before the bytes test.
        if (value.isNull() || begin == null || end == null) {
            return null;
        }
        if (value.isBytes()) {
            byte[] bytes = value.bytesValue();
            // Begin is clamped first. End is clamped and never allowed below begin, so reversed
            // positions give an empty result instead of an exception. Example: abcdef, 4, 2 gives
            // an empty result.
            int from = bound(begin, bytes.length);
            return Arrays.copyOfRange(bytes, from, Math.max(from, bound(end, bytes.length)));
        }
        String text = value.stringValue();
        int from = bound(begin, text.length());
        return text.substring(from, Math.max(from, bound(end, text.length())));
    }

    /**
     * Clamps a position into 0..length, the range that substring and copyOfRange accept. Example:
     * -1 becomes 0; 9 on a length of 3 becomes 3.
     */
    private static int bound(int position, int length) {
        return Math.max(0, Math.min(position, length));
    }

}
