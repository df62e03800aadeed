/*
 * Lists the value types of the expression language and maps Java classes onto them. getType sorts
 * a class mostly by identity checks, so a subclass of a listed class gets no type; CharSequence is
 * the exception, because it matches any implementing class. Several classes share one type: short
 * and byte widen to INTEGER, BigInteger joins BigDecimal, and four date-time classes all map to
 * DATETIME. A class that matches no check has no type, which ExprValue.isSupported reads as
 * unsupported.
 */
package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;

/**
 * The types of the values of the expression language.
 */
public enum ExprValueType {

    BIGDECIMAL,
    BOOLEAN,
    BYTES,
    DATE,
    DATETIME,
    DOUBLE,
    FLOAT,
    INTEGER,
    LONG,
    NULL,
    STRING,
    TIME;

    /**
     * The type of the values of the given class, or null when the language has none for it.
     * Primitive and boxed classes give the same type.
     */
    public static ExprValueType getType(Class<?> clazz) {
        // A null class has no type; it does not throw.
        if (clazz == null) {
            return null;
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            return BOOLEAN;
        }
        if (clazz == Integer.class || clazz == int.class || clazz == Short.class || clazz == short.class
                || clazz == Byte.class || clazz == byte.class) {
            return INTEGER;
        }
        if (clazz == Long.class || clazz == long.class) {
            return LONG;
        }
        if (clazz == Float.class || clazz == float.class) {
            return FLOAT;
        }
        if (clazz == Double.class || clazz == double.class) {
            return DOUBLE;
        }
        if (clazz == BigDecimal.class || clazz == BigInteger.class) {
            return BIGDECIMAL;
        }
        // Tested by assignability, so String, StringBuilder and any other CharSequence are all
        // STRING.
        if (CharSequence.class.isAssignableFrom(clazz)) {
            return STRING;
        }
        // Only byte[] counts; other arrays, such as Byte[] or int[], fall through to null.
        if (clazz == byte[].class) {
            return BYTES;
        }
        if (clazz == LocalDate.class) {
            return DATE;
        }
        if (clazz == OffsetDateTime.class || clazz == LocalDateTime.class || clazz == ZonedDateTime.class
                || clazz == Instant.class) {
            return DATETIME;
        }
        if (clazz == LocalTime.class || clazz == OffsetTime.class) {
            return TIME;
        }
        // The Void classes map to NULL, the type of the null value.
        if (clazz == Void.class || clazz == void.class) {
            return NULL;
        }
        // Any other class, for example Character or a collection, has no type in the language.
        return null;
    }

}
