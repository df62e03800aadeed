package org.talend.maplang.el.parser;

import java.util.regex.Pattern;

/**
 * Escaping of field names used as path segments, and of the content of string literals.
 * <p>
 * A field name made of letters, digits and underscores, not starting with a digit, is used as it
 * stands. Any other name is written between back-quotes, with each backslash and back-quote inside
 * preceded by a backslash: {@code first name} becomes {@code `first name`}.
 * </p>
 */
public final class DslEscapeUtils {

    /**
     * An empty name does not match, so it is escaped to two back-quotes.
     */
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final char BACK_QUOTE = '`';

    private static final char BACKSLASH = '\\';

    private DslEscapeUtils() {
    }

    /**
     * The name itself when it can be used as a path segment, otherwise its back-quoted form.
     */
    public static String escapeFieldName(String name) {
        if (PLAIN_NAME.matcher(name).matches()) {
            return name;
        }
        StringBuilder buf = new StringBuilder(name.length() + 2);
        buf.append(BACK_QUOTE);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Backslashes are escaped too, so unescape gets the name back: a`b becomes `a\`b`, and
            // a\b becomes `a\\b`.
            if (c == BACKSLASH || c == BACK_QUOTE) {
                buf.append(BACKSLASH);
            }
            buf.append(c);
        }
        buf.append(BACK_QUOTE);
        return buf.toString();
    }

    /**
     * True for a back-quoted name, as given by {@link #escapeFieldName(String)} for a name it
     * changes.
     */
    public static boolean isEscaped(String name) {
        // A lone back-quote is too short to count as escaped.
        return name.length() >= 2 && name.charAt(0) == BACK_QUOTE && name.charAt(name.length() - 1) == BACK_QUOTE;
    }

    /**
     * Reverses {@link #escapeFieldName(String)}; a name that is not back-quoted is returned as it
     * is.
     */
    public static String unescape(String escaped) {
        if (!isEscaped(escaped)) {
            return escaped;
        }
        // Strips the outer back-quotes, then drops each escaping backslash: `a\`b` gives a`b.
        return removeBackslashes(escaped.substring(1, escaped.length() - 1));
    }

    /**
     * Escapes text to be put between single quotes in a string literal: each backslash and single
     * quote is preceded by a backslash, so it's becomes it\'s.
     */
    public static String escape(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Double quotes are left as they are.
            if (c == BACKSLASH || c == '\'') {
                buf.append(BACKSLASH);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    private static String removeBackslashes(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash takes the next character as it is; a backslash at the very end has no
            // next character and is kept.
            if (c == BACKSLASH && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            buf.append(c);
        }
        return buf.toString();
    }

}
