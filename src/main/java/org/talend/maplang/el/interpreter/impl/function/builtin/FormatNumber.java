package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * formatNumber(number, pattern[, locale]): the number written with the java.text.DecimalFormat
 * pattern (e.g. '#,##0.00'), with the symbols of the locale given as a language tag (e.g. 'fr-FR'),
 * or of the root locale (. for decimals, comma for groups). Null when the number or the pattern is
 * null.
 */
public class FormatNumber extends AbstractExprLangFunction {

    public FormatNumber() {
        super("formatNumber", RESULT_STRING_CLASS, 2, 3, DselArgType.NUMBER, DselArgType.STRING, DselArgType.STRING);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.MATHS;
    }

    @Override
    public Object call(ExprLangContext context, Object... args) throws ExprLangFunctionException {
        checkNbrOfArguments(args);
        // BigDecimal keeps every digit, so the number is not rounded through a double before
        // formatting.
        BigDecimal number = exprValue(context, args[0]).bigDecimalValue();
        String pattern = exprValue(context, args[1]).stringValue();
        String languageTag = args.length > 2 ? exprValue(context, args[2]).stringValue() : null;
        if (number == null || pattern == null) {
            return null;
        }
        // Locale.forLanguageTag does not throw on an ill-formed tag, so a bad tag is not an error
        // here.
        Locale locale = languageTag != null ? Locale.forLanguageTag(languageTag) : Locale.ROOT;
        DecimalFormat format;
        try {
            // A new format is built on each call and never shared; DecimalFormat is not
            // thread-safe.
            format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
        } catch (IllegalArgumentException e) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidNumberPattern", getName(), pattern), e, null, null);
        }
        // DecimalFormat rounds half-even by default: with '0.00', 2.345 gives '2.34' and 2.355
        // gives '2.36'.
        return format.format(number);
    }

}
