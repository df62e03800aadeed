package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A typed value of the expression language, with its conversions, operators and comparisons.
 * <p>
 * Conversions that are not possible, and operations on values of the wrong type, throw an
 * {@link ExprValueException}. The typed accessors of a null value return null.
 * </p>
 */
public interface ExprValue extends Comparable<ExprValue> {

    /**
     * True when the class of the value has a type in the language (null is the NULL value).
     */
    static boolean isSupported(Object value) {
        // Null counts as supported, with the NULL type. Any other value needs a class that
        // ExprValueType maps, e.g. a String gives STRING but a plain Object is unsupported.
        return value == null || ExprValueType.getType(value.getClass()) != null;
    }

    Object getValue();

    ExprValueType getType();

    /**
     * False for a null value.
     */
    boolean hasValue();

    /**
     * Order of the values, for sorting.
     */
    @Override
    int compareTo(ExprValue b);

    /**
     * Applies the comparison operator (EQUAL, NOT_EQUAL, LOWER, LOWER_OR_EQUAL, GREATER,
     * GREATER_OR_EQUAL) to this value and b.
     */
    boolean compareTo(ELNodeType opType, ExprValue b);

    /**
     * Same as {@link #compareTo(ELNodeType, ExprValue)} for numbers, where values that differ by no
     * more than epsilon are equal.
     */
    boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon);

    /**
     * Equality of the values; values of different types may be equal (1 and 1.0, '1' and 1).
     */
    boolean isEqualTo(ExprValue other);

    /**
     * Addition of numbers, or concatenation of two strings.
     */
    ExprValue add(ExprValue b);

    ExprValue subtract(ExprValue b);

    ExprValue multiply(ExprValue b);

    ExprValue divide(ExprValue b);

    ExprValue modulo(ExprValue b);

    ExprValue or(ExprValue b);

    ExprValue and(ExprValue b);

    /**
     * ExprEvalVisitorImpl turns its ExprValueException into a NotEvaluableAsBooleanException at
     * the node's range.
     */
    ExprValue not();

    /**
     * The value converted to the given type.
     */
    Object toValue(ExprValueType type);

    /**
     * This value when it is a number, the number written in it when it is a string; throws an
     * ExprValueException for anything else.
     */
    ExprValue convertStringOperandToNumericIfPossible();

    /**
     * These boxed accessors give null for a null value instead of throwing.
     */
    BigDecimal bigDecimalValue();

    byte[] bytesValue();

    Integer intValue();

    Long longValue();

    Float floatValue();

    Double doubleValue();

    String stringValue();

    /**
     * Throws an ExprValueException when the value is not a boolean, null included.
     */
    Boolean booleanValue();

    LocalDate dateValue();

    OffsetDateTime dateTimeValue();

    /**
     * The date-time as it is held (offset, zoned or local), without conversion.
     */
    Temporal dateTimeAsTemporalValue();

    LocalTime timeValue();

    /**
     * The time as it is held (local or with an offset), without conversion.
     */
    Temporal timeAsTemporalValue();

    /**
     * Same as toValue; throws an ExprValueException when the conversion is not possible.
     */
    default Object getValue(ExprValueType type) {
        return toValue(type);
    }

    default boolean isType(ExprValueType... types) {
        // Types are compared with ==, which enum constants allow. Calling with no types gives
        // false.
        ExprValueType type = getType();
        for (ExprValueType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    default boolean isNotType(ExprValueType... types) {
        // With no types given, this is true.
        return !isType(types);
    }

    default boolean isNull() {
        // Tests the type, not the content; hasValue is the test on the value.
        return getType() == ExprValueType.NULL;
    }

    default boolean isBoolean() {
        return getType() == ExprValueType.BOOLEAN;
    }

    default boolean isBigDecimal() {
        return getType() == ExprValueType.BIGDECIMAL;
    }

    default boolean isBytes() {
        return getType() == ExprValueType.BYTES;
    }

    default boolean isDate() {
        return getType() == ExprValueType.DATE;
    }

    default boolean isDateTime() {
        return getType() == ExprValueType.DATETIME;
    }

    default boolean isDouble() {
        return getType() == ExprValueType.DOUBLE;
    }

    default boolean isFloat() {
        return getType() == ExprValueType.FLOAT;
    }

    default boolean isInteger() {
        return getType() == ExprValueType.INTEGER;
    }

    default boolean isLong() {
        return getType() == ExprValueType.LONG;
    }

    default boolean isString() {
        return getType() == ExprValueType.STRING;
    }

    default boolean isTime() {
        return getType() == ExprValueType.TIME;
    }

    default boolean isNumeric() {
        // BIGDECIMAL here also covers BigInteger values, which getType maps to it.
        return isType(ExprValueType.INTEGER, ExprValueType.LONG, ExprValueType.FLOAT, ExprValueType.DOUBLE,
                ExprValueType.BIGDECIMAL);
    }

    default boolean isTemporal() {
        // DATETIME covers offset, local and zoned date-times and Instant. TIME covers local and
        // offset times.
        return isType(ExprValueType.DATE, ExprValueType.DATETIME, ExprValueType.TIME);
    }

}
