package org.talend.maplang.mql.interpreter.impl.json;

import org.talend.maplang.el.interpreter.impl.ExprValueImpl;

/**
 * Writes JSON values as JSON text.
 */
public class JsonValueUtil {

    private JsonValueUtil() {
    }

    /**
     * Serializes a payload: records and arrays in their printed form, any other value as a JSON
     * literal.
     */
    public static String json2string(Object value) {
        // Records and arrays print themselves through toString, with no quoting added here.
        if (value instanceof AbstractJsonObject) {
            return value.toString();
        }
        StringBuilder buf = new StringBuilder();
        printValue(buf, value);
        return buf.toString();
    }

    /**
     * Appends the value between double quotes, escaping quotes, backslashes and control
     * characters.
     */
    public static void appendString(StringBuilder buf, String value) {
        buf.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                buf.append("\\\"");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            case '\b':
                buf.append("\\b");
                break;
            case '\f':
                buf.append("\\f");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\r':
                buf.append("\\r");
                break;
            case '\t':
                buf.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    buf.append(String.format("\\u%04x", (int) c));
                } else {
                    buf.append(c);
                }
            }
        }
        buf.append('"');
    }

    /**
     * Appends a primitive value as a JSON literal: null, booleans and finite numbers as they are,
     * bytes as their expression language string, and anything else (dates, times, non-finite
     * numbers) as a quoted string.
     */
    public static void printValue(StringBuilder buf, Object value) {
        if (value == null) {
            buf.append("null");
        } else if (value instanceof Boolean) {
            buf.append(value);
        } else if (value instanceof Number && isFinite((Number) value)) {
            buf.append(value);
        } else if (value instanceof byte[]) {
            appendString(buf, new ExprValueImpl(value).stringValue());
        } else {
            appendString(buf, value.toString());
        }
    }

    private static boolean isFinite(Number number) {
        // Only Double and Float can hold non-finite values. Every other Number kind, such as
        // Integer or BigDecimal, counts as finite.
        if (number instanceof Double || number instanceof Float) {
            return Double.isFinite(number.doubleValue());
        }
        return true;
    }

}
