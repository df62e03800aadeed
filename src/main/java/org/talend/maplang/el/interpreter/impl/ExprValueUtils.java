package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Helpers for values and quoted texts.
 */
public final class ExprValueUtils {

    private ExprValueUtils() {
    }

    /**
     * The text between single quotes, with each backslash and single quote inside preceded by a
     * backslash ({@code it's} gives {@code 'it\'s'}), as a string literal or a path predicate.
     */
    public static String singleQuote(String text) {
        // String.valueOf turns a null text into "null", so null gives 'null' and never throws.
        return "'" + DslEscapeUtils.escape(String.valueOf(text)) + "'";
    }

    /**
     * True when the text stands between single quotes, or between double quotes.
     */
    public static boolean hasQuotes(String text) {
        // A lone quote character has length 1 and is not quoted; "''" is quoted, with empty
        // content.
        if (text == null || text.length() < 2) {
            return false;
        }
        char first = text.charAt(0);
        return (first == '\'' || first == '"') && text.charAt(text.length() - 1) == first;
    }

    /**
     * The text without its quotes and with its backslash escapes replaced ({@code \n}, {@code \t},
     * {@code \r}, {@code \b}, {@code \f}, {@code \}uXXXX; a backslash before any other character
     * stands for that character). A text that is not quoted is returned as it is.
     */
    public static String unQuote(String text) {
        if (!hasQuotes(text)) {
            return text;
        }
        String content = text.substring(1, text.length() - 1);
        // Without a backslash there is nothing to replace, so the content is returned without
        // copying.
        if (content.indexOf('\\') < 0) {
            return content;
        }
        StringBuilder buf = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // A backslash as the last character has nothing after it and is kept as a backslash.
            if (c == '\\' && i + 1 < content.length()) {
                c = content.charAt(++i);
                switch (c) {
                case 'n':
                    c = '\n';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                case 'u':
                    if (i + 4 < content.length()) {
                        try {
                            c = (char) Integer.parseInt(content.substring(i + 1, i + 5), 16);
                            i += 4;
                        } catch (NumberFormatException e) {
                            // not an escape: the u is kept
                        }
                    }
                    break;
                // The character stands for itself: \' gives ' and \\ gives \.
                default:
                    break;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * False for null, and for a value that has none.
     */
    public static boolean hasValue(Object value) {
        // A wrapper counts only when it holds a value, even though it is not null itself.
        if (value instanceof ExprValue) {
            return ((ExprValue) value).hasValue();
        }
        return value != null;
    }

    /**
     * The raw value held by an ExprValue; any other object is returned as it is.
     */
    public static Object getValue(Object value) {
        return value instanceof ExprValue ? ((ExprValue) value).getValue() : value;
    }

}
