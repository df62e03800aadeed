/*
 * Holds one value of the expression language with its type, and carries out the conversions,
 * arithmetic, logical operators and comparisons of the evaluator. A value is set once by init,
 * which refuses classes without a language type and normalizes a few classes into their wider
 * forms. Every operator builds a new ExprValueImpl and leaves both operands unchanged. Arithmetic
 * widens both operands to a common numeric rank and computes in that Java type. Comparisons first
 * check canBeComparedTo, then settle null cases, and finally let compareNotNull choose a
 * conversion from the pair of types.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Objects;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * The values of the expression language.
 * <p>
 * Numbers are promoted to the widest type of the two operands (BigDecimal, Double, Float, Long,
 * Integer, in that order), except for the division, where two integers give a Float and longs give
 * a Double. A string operand of an arithmetic operator is read as a number, except that two strings
 * are joined by {@code +}. An arithmetic operator with a null operand gives null.
 * </p>
 * <p>
 * Comparisons read a string operand as a value of the type of the other one. Null is equal to null
 * only, and the ordering operators are false when a null is involved; for sorting, null comes
 * first.
 * </p>
 */
public class ExprValueImpl implements ExprValue {

    /**
     * Holds the value after normalize, so Short, Byte, BigInteger and non-String CharSequence
     * values never appear here; null for the NULL type and for the empty instance.
     */
    private Object value;

    /**
     * Null only for an instance built with the empty constructor; arithmetic and canBeComparedTo
     * test for this and refuse such a value.
     */
    private ExprValueType type;

    /**
     * An empty value: no value and no type.
     */
    public ExprValueImpl() {
    }

    /**
     * @throws ExprValueException when the class of the value has no type in the language
     */
    public ExprValueImpl(Object value) {
        init(value);
    }

    /**
     * Builds the value from its text, read as a value of the given class, e.g. ("12", Long.class)
     * gives 12L.
     */
    public ExprValueImpl(String value, Class<?> clazz) {
        // parse runs before init, so a malformed text gives an ExprValueException and no value is
        // built; a null text gives a NULL value.
        init(parse(value, clazz));
    }

    /**
     * Sets the value and its type. A value whose class has no type in the language is refused with
     * an ExprValueException, and this object is then left unchanged.
     */
    protected void init(Object value) {
        // Null is accepted here and given the NULL type, so ExprValueType.getType is asked only
        // about real classes.
        if (value == null) {
            this.value = null;
            this.type = ExprValueType.NULL;
            return;
        }
        // The type is looked up on the class of the value as passed in, before normalize changes
        // it, e.g. a Short is typed by the Short class and stored as an Integer.
        ExprValueType valueType = ExprValueType.getType(value.getClass());
        if (valueType == null || valueType == ExprValueType.NULL) {
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedClass", value.getClass().getName()));
        }
        // The fields are assigned only after the type check has passed, which is what leaves the
        // object unchanged when init throws.
        this.value = normalize(value);
        this.type = valueType;
    }

    private static Object normalize(Object value) {
        // Short and Byte are widened to Integer so that arithmetic and comparisons only meet the
        // Integer, Long, Float, Double and BigDecimal classes, e.g. (short) 7 is stored as Integer
        // 7.
        if (value instanceof Short || value instanceof Byte) {
            return Integer.valueOf(((Number) value).intValue());
        }
        // BigInteger has no rank of its own in arithmetic, so it is stored as a BigDecimal with
        // scale 0.
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        // A StringBuilder or other CharSequence is copied to a String, so later casts to String in
        // add, compareNotNull and convertStringOperandToNumericIfPossible hold.
        if (value instanceof CharSequence && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    /**
     * Reads the text as a value of the given class.
     */
    static Object parse(String text, Class<?> clazz) {
        // Numeric and temporal texts are trimmed before parsing, so " 12 " read as Integer gives
        // 12; text read as String or Object is kept exactly as given.
        if (text == null) {
            return null;
        }
        try {
            if (clazz == String.class || clazz == Object.class) {
                return text;
            } else if (clazz == Integer.class || clazz == int.class) {
                return Integer.valueOf(text.trim());
            } else if (clazz == Long.class || clazz == long.class) {
                return Long.valueOf(text.trim());
            } else if (clazz == Float.class || clazz == float.class) {
                return Float.valueOf(text.trim());
            } else if (clazz == Double.class || clazz == double.class) {
                return Double.valueOf(text.trim());
            } else if (clazz == BigDecimal.class) {
                return new BigDecimal(text.trim());
            } else if (clazz == Boolean.class || clazz == boolean.class) {
                // parseBoolean throws its own ExprValueException, which the catch below does not
                // intercept, so it reaches the caller unchanged.
                return parseBoolean(text);
            } else if (clazz == byte[].class) {
                return text.getBytes(StandardCharsets.UTF_8);
            } else if (clazz == LocalDate.class) {
                return LocalDate.parse(text.trim());
            } else if (clazz == LocalTime.class) {
                return LocalTime.parse(text.trim());
            } else if (clazz == OffsetDateTime.class) {
                return OffsetDateTime.parse(text.trim());
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            // Only number and date-time parse errors are turned into the invalidText message; the
            // cause is kept for the caller.
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidText", text, clazz.getSimpleName()), e);
        }
        // Reached for any class without a branch above, such as ZonedDateTime or Short, even when
        // the text is valid.
        throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedClass", clazz.getName()));
    }

    private static Boolean parseBoolean(String text) {
        // Case is ignored after trimming, so " TRUE " gives true; any other word, including an
        // empty text, is refused.
        String s = text.trim();
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.invalidText", text, Boolean.class.getSimpleName()));
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public ExprValueType getType() {
        return type;
    }

    @Override
    public boolean hasValue() {
        // False both for a NULL value and for the empty instance.
        return value != null;
    }

    // ---------------------------------------------------------------- conversions

    private ExprValueException notConvertible(ExprValueType target) {
        // The message shows the value through stringOf, so bytes appear as UTF-8 text and a
        // BigDecimal without exponent.
        return new ExprValueException(Messages.getMessage("ExprValue.notConvertible", type, stringOf(value), target));
    }

    private ExprValueException notConvertible(ExprValueType target, Throwable cause) {
        return new ExprValueException(Messages.getMessage("ExprValue.notConvertible", type, stringOf(value), target),
                cause);
    }

    private static String stringOf(Object value) {
        // Bytes are decoded as UTF-8, the same charset parse and bytesValue use to encode, so a
        // string turned into bytes reads back as the same text.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * Shared by the numeric getters: a Number is returned as it is and narrowed by the caller, and
     * a trimmed string is parsed; booleans, bytes and temporals throw notConvertible.
     */
    private Number numberValue(ExprValueType target) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                // Float and Double targets parse with Double.valueOf, which also accepts texts
                // such as NaN and Infinity that BigDecimal refuses.
                if (target == ExprValueType.FLOAT || target == ExprValueType.DOUBLE) {
                    return Double.valueOf(s);
                }
                // Other targets parse through BigDecimal, so intValue of "12.7" gives 12 by
                // truncation of the fraction.
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                throw notConvertible(target, e);
            }
        }
        throw notConvertible(target);
    }

    @Override
    public Object toValue(ExprValueType dataType) {
        // Dispatches to the typed getters, so the same null handling and conversion errors apply;
        // NULL and any type without a case give null.
        switch (dataType) {
        case BIGDECIMAL:
            return bigDecimalValue();
        case BOOLEAN:
            return booleanValue();
        case BYTES:
            return bytesValue();
        case DATE:
            return dateValue();
        case DATETIME:
            return dateTimeValue();
        case DOUBLE:
            return doubleValue();
        case FLOAT:
            return floatValue();
        case INTEGER:
            return intValue();
        case LONG:
            return longValue();
        case STRING:
            return stringValue();
        case TIME:
            return timeValue();
        case NULL:
        default:
            return null;
        }
    }

    @Override
    public BigDecimal bigDecimalValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integers and longs convert exactly through their long value, e.g. Integer 5 gives
        // BigDecimal 5 with scale 0.
        if (value instanceof Integer || value instanceof Long) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // NaN and infinite values have no decimal text BigDecimal can read, so they end in
        // notConvertible through the catch below.
        if (value instanceof Float || value instanceof Double) {
            try {
                // The decimal text of the number, so that 0.1F gives 0.1
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                throw notConvertible(ExprValueType.BIGDECIMAL, e);
            }
        }
        // Only a String can reach this point; numberValue parses it as a BigDecimal, or throws for
        // any other class.
        return (BigDecimal) numberValue(ExprValueType.BIGDECIMAL);
    }

    @Override
    public byte[] bytesValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        throw notConvertible(ExprValueType.BYTES);
    }

    @Override
    public Integer intValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // Wider numbers are narrowed by Number.intValue, so a Long or BigDecimal outside the int
        // range keeps only its low-order bits.
        return Integer.valueOf(numberValue(ExprValueType.INTEGER).intValue());
    }

    @Override
    public Long longValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        return Long.valueOf(numberValue(ExprValueType.LONG).longValue());
    }

    @Override
    public Float floatValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof Float) {
            return (Float) value;
        }
        return Float.valueOf(numberValue(ExprValueType.FLOAT).floatValue());
    }

    @Override
    public Double doubleValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Float) {
            // Through the decimal text, so that 0.1F gives 0.1
            return Double.valueOf(value.toString());
        }
        // Long, BigDecimal and numeric strings are narrowed through Number.doubleValue, which may
        // round digits a double cannot hold.
        return Double.valueOf(numberValue(ExprValueType.DOUBLE).doubleValue());
    }

    @Override
    public String stringValue() {
        if (value == null) {
            return null;
        }
        return stringOf(value);
    }

    @Override
    public Boolean booleanValue() {
        // There is no null check here, so a NULL value ends in notConvertible, unlike the other
        // getters which give null.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        // Also reached by numbers: 1 and 0 are not read as booleans.
        throw notConvertible(ExprValueType.BOOLEAN);
    }

    @Override
    public LocalDate dateValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof LocalDate) {
            return (LocalDate) value;
        }
        if (value instanceof String) {
            try {
                return LocalDate.parse(((String) value).trim());
            } catch (DateTimeParseException e) {
                throw notConvertible(ExprValueType.DATE, e);
            }
        }
        // A date-time value gives the date of its offset date-time; a LocalDateTime or Instant is
        // first placed at UTC by toOffsetDateTime.
        if (type == ExprValueType.DATETIME) {
            return dateTimeValue().toLocalDate();
        }
        throw notConvertible(ExprValueType.DATE);
    }

    @Override
    public OffsetDateTime dateTimeValue() {
        if (value == null) {
            return null;
        }
        return toOffsetDateTime(dateTimeAsTemporalValue());
    }

    /**
     * Gives every date-time form one offset-based representation, so dates, local date-times and
     * zoned values compare on the same time line.
     */
    private static OffsetDateTime toOffsetDateTime(Temporal temporal) {
        if (temporal instanceof OffsetDateTime) {
            return (OffsetDateTime) temporal;
        } else if (temporal instanceof ZonedDateTime) {
            return ((ZonedDateTime) temporal).toOffsetDateTime();
        } else if (temporal instanceof LocalDateTime) {
            // Local date-times carry no offset, so they are read as UTC, e.g. midnight local
            // becomes midnight at offset Z.
            return ((LocalDateTime) temporal).atOffset(ZoneOffset.UTC);
        }
        // Any temporal not matched above is taken as an Instant and placed at UTC.
        return ((Instant) temporal).atOffset(ZoneOffset.UTC);
    }

    @Override
    public Temporal dateTimeAsTemporalValue() {
        if (value == null) {
            return null;
        }
        // A DATETIME value is returned in its stored temporal class, not converted, so callers may
        // receive any of the forms toOffsetDateTime accepts.
        if (type == ExprValueType.DATETIME) {
            return (Temporal) value;
        }
        // A date becomes the LocalDateTime at midnight of that day, which dateTimeValue then
        // places at UTC.
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        // The text is tried with an offset, then with a zone id, then with neither; only the last
        // failure is reported, with its parse exception as cause.
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return OffsetDateTime.parse(s);
            } catch (DateTimeParseException e) {
                // not with an offset
            }
            try {
                return ZonedDateTime.parse(s);
            } catch (DateTimeParseException e) {
                // not with a zone
            }
            try {
                return LocalDateTime.parse(s);
            } catch (DateTimeParseException e) {
                throw notConvertible(ExprValueType.DATETIME, e);
            }
        }
        throw notConvertible(ExprValueType.DATETIME);
    }

    @Override
    public LocalTime timeValue() {
        if (value == null) {
            return null;
        }
        // Date-times are handled here before timeAsTemporalValue is called, so the DATETIME branch
        // there, which calls back into timeValue, returns at this line and cannot recurse further.
        if (type == ExprValueType.DATETIME) {
            return dateTimeValue().toLocalTime();
        }
        Temporal time = timeAsTemporalValue();
        // An offset time loses its offset here, so 10:00+02:00 gives the local time 10:00.
        return time instanceof OffsetTime ? ((OffsetTime) time).toLocalTime() : (LocalTime) time;
    }

    @Override
    public Temporal timeAsTemporalValue() {
        if (value == null) {
            return null;
        }
        if (type == ExprValueType.TIME) {
            return (Temporal) value;
        }
        // Text with an offset is tried before plain local time; DATE and other non-time types fall
        // through to notConvertible.
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return OffsetTime.parse(s);
            } catch (DateTimeParseException e) {
                // not with an offset
            }
            try {
                return LocalTime.parse(s);
            } catch (DateTimeParseException e) {
                throw notConvertible(ExprValueType.TIME, e);
            }
        }
        if (type == ExprValueType.DATETIME) {
            return timeValue();
        }
        throw notConvertible(ExprValueType.TIME);
    }

    @Override
    public ExprValue convertStringOperandToNumericIfPossible() {
        // Numbers come back as the same object; only a STRING is parsed, and every other type,
        // NULL included, throws notNumeric.
        if (isNumericType(type)) {
            return this;
        }
        if (type == ExprValueType.STRING) {
            // Tries the narrowest class first, e.g. "42" gives Integer 42, "3000000000" gives
            // Long, and "2.5" or "1e3" gives BigDecimal.
            String s = ((String) value).trim();
            try {
                return new ExprValueImpl(Integer.valueOf(s));
            } catch (NumberFormatException e) {
                // not an integer
            }
            try {
                return new ExprValueImpl(Long.valueOf(s));
            } catch (NumberFormatException e) {
                // not a long
            }
            try {
                return new ExprValueImpl(new BigDecimal(s));
            } catch (NumberFormatException e) {
                throw new ExprValueException(Messages.getMessage("ExprValue.notNumeric", type, value), e);
            }
        }
        // Booleans, bytes, temporals and NULL are refused with notNumeric.
        throw new ExprValueException(Messages.getMessage("ExprValue.notNumeric", type, stringOf(value)));
    }

    // ---------------------------------------------------------------- arithmetic

    private static boolean isNumericType(ExprValueType type) {
        return type == ExprValueType.INTEGER || type == ExprValueType.LONG || type == ExprValueType.FLOAT
                || type == ExprValueType.DOUBLE || type == ExprValueType.BIGDECIMAL;
    }

    private static boolean isTemporalType(ExprValueType type) {
        return type == ExprValueType.DATE || type == ExprValueType.DATETIME || type == ExprValueType.TIME;
    }

    /**
     * The rank orders the numeric types for widening; non-numeric types get 0 so they never win
     * against a number.
     */
    private static int numericRank(ExprValueType type) {
        switch (type) {
        case INTEGER:
            return 1;
        case LONG:
            return 2;
        case FLOAT:
            return 3;
        case DOUBLE:
            return 4;
        case BIGDECIMAL:
            return 5;
        default:
            return 0;
        }
    }

    /**
     * The widest of two numeric types: BigDecimal, Double, Float, Long, then Integer.
     */
    private static ExprValueType widestNumericType(ExprValueType type1, ExprValueType type2) {
        // On equal ranks the first type is kept, which is the same type anyway.
        return numericRank(type1) >= numericRank(type2) ? type1 : type2;
    }

    private ExprValueException unsupportedOperation(ELNodeType opType, ExprValue b) {
        return new ExprValueException(Messages.getMessage("ExprValue.unsupportedOperation", opType, type, b.getType()));
    }

    @Override
    public ExprValue add(ExprValue b) {
        // Only a pair of strings is joined; a string with a number goes through arithmetic, e.g.
        // "12" + 3 gives Integer 15.
        if (type == ExprValueType.STRING && b.getType() == ExprValueType.STRING) {
            return new ExprValueImpl((String) value + b.stringValue());
        }
        return arithmetic(ELNodeType.PLUS, b);
    }

    @Override
    public ExprValue subtract(ExprValue b) {
        return arithmetic(ELNodeType.MINUS, b);
    }

    @Override
    public ExprValue multiply(ExprValue b) {
        return arithmetic(ELNodeType.MULTIPLY, b);
    }

    @Override
    public ExprValue divide(ExprValue b) {
        return arithmetic(ELNodeType.DIVIDE, b);
    }

    @Override
    public ExprValue modulo(ExprValue b) {
        return arithmetic(ELNodeType.MODULO, b);
    }

    private ExprValue arithmetic(ELNodeType opType, ExprValue b) {
        ExprValueType bType = b.getType();
        // The empty instance has no type, so any arithmetic with it is refused rather than treated
        // as null.
        if (type == null || bType == null) {
            throw unsupportedOperation(opType, b);
        }
        // Null wins over every other check, so null + "abc" gives null instead of an error.
        if (type == ExprValueType.NULL || bType == ExprValueType.NULL) {
            return new ExprValueImpl(null);
        }
        // Two strings are refused even when both hold numbers, e.g. "3" - "1" throws; only a
        // single string operand is read as a number.
        if (type == ExprValueType.STRING && bType == ExprValueType.STRING) {
            throw unsupportedOperation(opType, b);
        }
        // The string side is converted before widening, e.g. "2.5" * 2 becomes BigDecimal 2.5
        // times Integer 2, which widens to BigDecimal 5.0.
        ExprValue x = type == ExprValueType.STRING ? convertStringOperandToNumericIfPossible() : this;
        ExprValue y = bType == ExprValueType.STRING ? b.convertStringOperandToNumericIfPossible() : b;
        // Booleans, bytes and temporals have no arithmetic and end here.
        if (!isNumericType(x.getType()) || !isNumericType(y.getType())) {
            throw unsupportedOperation(opType, b);
        }
        try {
            return new ExprValueImpl(compute(opType, x, y));
        } catch (ArithmeticException e) {
            // Integer or long modulo by zero, and BigDecimal division or remainder by zero,
            // surface as an ExprValueException that keeps the ArithmeticException as cause.
            throw new ExprValueException(Messages.getMessage("ExprValue.arithmeticError", opType, e.getMessage()), e);
        }
    }

    private static Object compute(ELNodeType opType, ExprValue x, ExprValue y) {
        // The rank picks the Java type used for both operands, e.g. Long + Float computes in
        // float, which may drop digits of a large long.
        ExprValueType resultType = widestNumericType(x.getType(), y.getType());
        if (opType == ELNodeType.DIVIDE) {
            // Integers give a Float and longs a Double, so that the quotient keeps its fraction
            if (resultType == ExprValueType.INTEGER) {
                resultType = ExprValueType.FLOAT;
            } else if (resultType == ExprValueType.LONG) {
                resultType = ExprValueType.DOUBLE;
            }
        }
        switch (resultType) {
        case INTEGER: {
            int a = x.intValue();
            int c = y.intValue();
            switch (opType) {
            case PLUS:
                // Integer sums, differences and products wrap around as Java int arithmetic does,
                // e.g. Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
                return a + c;
            case MINUS:
                return a - c;
            case MULTIPLY:
                return a * c;
            default:
                // Only MODULO arrives here, since DIVIDE was moved to FLOAT; a zero divisor throws
                // ArithmeticException.
                return a % c;
            }
        }
        case LONG: {
            long a = x.longValue();
            long c = y.longValue();
            switch (opType) {
            case PLUS:
                return a + c;
            case MINUS:
                return a - c;
            case MULTIPLY:
                return a * c;
            default:
                return a % c;
            }
        }
        case FLOAT: {
            float a = x.floatValue();
            float c = y.floatValue();
            switch (opType) {
            case PLUS:
                return a + c;
            case MINUS:
                return a - c;
            case MULTIPLY:
                return a * c;
            case DIVIDE:
                // Float and double division by zero do not throw: 1 / 0 on integers becomes a
                // float division and gives Infinity.
                return a / c;
            default:
                return a % c;
            }
        }
        case DOUBLE: {
            double a = x.doubleValue();
            double c = y.doubleValue();
            switch (opType) {
            case PLUS:
                return a + c;
            case MINUS:
                return a - c;
            case MULTIPLY:
                return a * c;
            case DIVIDE:
                return a / c;
            default:
                return a % c;
            }
        }
        default: {
            BigDecimal a = x.bigDecimalValue();
            BigDecimal c = y.bigDecimalValue();
            switch (opType) {
            case PLUS:
                return a.add(c);
            case MINUS:
                return a.subtract(c);
            case MULTIPLY:
                return a.multiply(c);
            case DIVIDE:
                // The quotient is rounded to 34 significant digits, so 1 / 3 in BigDecimal does
                // not throw for a non-terminating decimal.
                return a.divide(c, MathContext.DECIMAL128);
            default:
                return a.remainder(c);
            }
        }
        }
    }

    // ---------------------------------------------------------------- logical operators

    @Override
    public ExprValue or(ExprValue b) {
        // Both operands are read before combining, so a non-boolean operand throws even when the
        // result would already be known; this value is read first, so its error is reported first.
        boolean x = booleanValue();
        return new ExprValueImpl(b.booleanValue() || x);
    }

    @Override
    public ExprValue and(ExprValue b) {
        boolean x = booleanValue();
        return new ExprValueImpl(b.booleanValue() && x);
    }

    @Override
    public ExprValue not() {
        return new ExprValueImpl(!booleanValue());
    }

    // ---------------------------------------------------------------- comparisons

    private ExprValueException notComparable(ExprValue b) {
        return new ExprValueException(Messages.getMessage("ExprValue.notComparable", type, b.getType()));
    }

    /**
     * True when this value and b can be compared: values of the same type, numbers, dates with
     * date-times, a string with any value (it is read as a value of the other type), and null with
     * any value.
     */
    protected boolean canBeComparedTo(ExprValue b) {
        ExprValueType bType = b.getType();
        if (type == null || bType == null) {
            return false;
        }
        // Same types and any NULL pairing are accepted without looking further, which lets EQUAL
        // and NOT_EQUAL settle null cases.
        if (type == bType || type == ExprValueType.NULL || bType == ExprValueType.NULL) {
            return true;
        }
        if (isNumericType(type) && isNumericType(bType)) {
            return true;
        }
        // Dates and date-times compare with each other, but a time compares only with a time, e.g.
        // DATE against TIME is refused.
        if (isTemporalType(type) && isTemporalType(bType)) {
            return (type == ExprValueType.TIME) == (bType == ExprValueType.TIME);
        }
        // A string is accepted against any type here; whether its text fits is only found out in
        // compareNotNull.
        return type == ExprValueType.STRING || bType == ExprValueType.STRING;
    }

    /**
     * True when this value and b are numbers, or strings holding numbers.
     */
    protected boolean canBeComparedWithEpsilonTo(ExprValue b) {
        ExprValueType bType = b.getType();
        // NULL and the empty instance are refused, so a null epsilon or operand throws
        // notComparable.
        return (isNumericType(type) || type == ExprValueType.STRING)
                && (isNumericType(bType) || bType == ExprValueType.STRING);
    }

    /**
     * Compares two values that can be compared and are not null. A string that cannot be read as a
     * value of the type of the other operand gives an ExprValueException.
     */
    private int compareNotNull(ExprValue b) {
        ExprValueType bType = b.getType();
        // Two strings compare by String.compareTo, character by character, so "10" sorts before
        // "9".
        if (type == ExprValueType.STRING && bType == ExprValueType.STRING) {
            return ((String) value).compareTo(b.stringValue());
        }
        // A number against a string reads the string as a number, e.g. 10 against "9" compares 10
        // with 9 and gives a positive result.
        if (isNumericType(type) || isNumericType(bType)) {
            return compareNumbers(convertStringOperandToNumericIfPossible(), b.convertStringOperandToNumericIfPossible());
        }
        // A boolean against a string needs "true" or "false" in the text, else booleanValue
        // throws.
        if (type == ExprValueType.BOOLEAN || bType == ExprValueType.BOOLEAN) {
            return Boolean.compare(booleanValue(), b.booleanValue());
        }
        if (type == ExprValueType.BYTES || bType == ExprValueType.BYTES) {
            // Arrays.compare orders bytes as signed values, element by element, with a shorter
            // prefix first.
            return Arrays.compare(bytesValue(), b.bytesValue());
        }
        // Two offset times compare by their instant on a common date; any other pair drops the
        // offsets and compares local times.
        if (type == ExprValueType.TIME || bType == ExprValueType.TIME) {
            Temporal t1 = timeAsTemporalValue();
            Temporal t2 = b.timeAsTemporalValue();
            if (t1 instanceof OffsetTime && t2 instanceof OffsetTime) {
                return ((OffsetTime) t1).compareTo((OffsetTime) t2);
            }
            return timeValue().compareTo(b.timeValue());
        }
        // A date against a date or a string compares as dates, so "2" in the string must be an ISO
        // date; other temporal pairs fall to the line below.
        if (type == ExprValueType.DATE && (bType == ExprValueType.DATE || bType == ExprValueType.STRING)
                || bType == ExprValueType.DATE && type == ExprValueType.STRING) {
            return dateValue().compareTo(b.dateValue());
        }
        // Remaining pairs, such as a date against a date-time, compare as instants; a date is
        // midnight at UTC there.
        return dateTimeValue().toInstant().compareTo(b.dateTimeValue().toInstant());
    }

    private static int compareNumbers(ExprValue x, ExprValue y) {
        // NaN and infinite values have no BigDecimal form, so such pairs use Double.compare, where
        // NaN sorts above every other number and equals itself.
        if (isNotFinite(x.getValue()) || isNotFinite(y.getValue())) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        // BigDecimal.compareTo ignores scale, so Integer 1 equals Double 1.0 and BigDecimal 1.00
        // here.
        return x.bigDecimalValue().compareTo(y.bigDecimalValue());
    }

    private static boolean isNotFinite(Object value) {
        return value instanceof Double && !Double.isFinite((Double) value)
                || value instanceof Float && !Float.isFinite((Float) value);
    }

    private static boolean applyComparison(ELNodeType opType, int comparison) {
        switch (opType) {
        case EQUAL:
            return comparison == 0;
        case NOT_EQUAL:
            return comparison != 0;
        case LOWER:
            return comparison < 0;
        case LOWER_OR_EQUAL:
            return comparison <= 0;
        case GREATER:
            return comparison > 0;
        case GREATER_OR_EQUAL:
            return comparison >= 0;
        default:
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedComparison", opType));
        }
    }

    private static void checkOrderingOperator(ELNodeType opType) {
        // Used only when a null is involved, so an unknown operator still throws instead of
        // quietly giving false.
        if (!ELNodeType.isOneOfType(opType, ELNodeType.LOWER, ELNodeType.LOWER_OR_EQUAL, ELNodeType.GREATER,
                ELNodeType.GREATER_OR_EQUAL)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedComparison", opType));
        }
    }

    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b) {
        if (!canBeComparedTo(b)) {
            throw notComparable(b);
        }
        if (opType == ELNodeType.EQUAL) {
            return isEqualTo(b);
        } else if (opType == ELNodeType.NOT_EQUAL) {
            return !isEqualTo(b);
        }
        // Ordering with null is false, e.g. null < 5 and null >= null are both false.
        if (type == ExprValueType.NULL || b.getType() == ExprValueType.NULL) {
            // no order with null
            checkOrderingOperator(opType);
            return false;
        }
        return applyComparison(opType, compareNotNull(b));
    }

    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
        // Both sides are read as BigDecimal, so a NaN or infinite double throws notConvertible,
        // and a non-numeric string throws notNumeric.
        if (!canBeComparedWithEpsilonTo(b) || !canBeComparedWithEpsilonTo(epsilon)) {
            throw notComparable(b);
        }
        BigDecimal x = convertStringOperandToNumericIfPossible().bigDecimalValue();
        BigDecimal y = b.convertStringOperandToNumericIfPossible().bigDecimalValue();
        BigDecimal eps = epsilon.convertStringOperandToNumericIfPossible().bigDecimalValue().abs();
        // Within epsilon the values count as equal, else their real order is used, e.g. 1.05
        // against 1.0 with epsilon 0.1 gives 0, so EQUAL is true and GREATER is false.
        int comparison = x.subtract(y).abs().compareTo(eps) <= 0 ? 0 : x.compareTo(y);
        return applyComparison(opType, comparison);
    }

    @Override
    public int compareTo(ExprValue b) {
        if (!canBeComparedTo(b)) {
            throw notComparable(b);
        }
        boolean nullA = type == ExprValueType.NULL;
        boolean nullB = b.getType() == ExprValueType.NULL;
        if (nullA || nullB) {
            // For sorting, two nulls are equal and a null sorts before any value.
            return nullA == nullB ? 0 : (nullA ? -1 : 1);
        }
        return compareNotNull(b);
    }

    @Override
    public boolean isEqualTo(ExprValue other) {
        if (!canBeComparedTo(other)) {
            throw notComparable(other);
        }
        boolean nullA = type == ExprValueType.NULL;
        boolean nullB = other.getType() == ExprValueType.NULL;
        if (nullA || nullB) {
            return nullA && nullB;
        }
        try {
            // A string that cannot be read as the other type makes compareNotNull throw, which is
            // caught below, so "abc" equal to 5 is false while "abc" < 5 throws.
            return compareNotNull(other) == 0;
        } catch (ExprValueException e) {
            // a string that cannot be read as a value of the other type is not equal to it
            return false;
        }
    }

    // ---------------------------------------------------------------- Object

    @Override
    public int hashCode() {
        // Bytes hash by content to match equals below; the type is part of the hash since equal
        // values of different types are not equal.
        return 31 * Objects.hashCode(type) + (value instanceof byte[] ? Arrays.hashCode((byte[]) value)
                : Objects.hashCode(value));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ExprValueImpl other = (ExprValueImpl) obj;
        // Equality here is exact: Integer 1 and Long 1 differ, and so do BigDecimal 1.0 and 1.00,
        // unlike isEqualTo.
        if (type != other.type) {
            return false;
        }
        // Arrays are compared by content; Objects.equals would only match the same array object.
        if (value instanceof byte[] && other.value instanceof byte[]) {
            return Arrays.equals((byte[]) value, (byte[]) other.value);
        }
        return Objects.equals(value, other.value);
    }

    @Override
    public String toString() {
        // Uses stringOf, so bytes show as UTF-8 text and a BigDecimal without exponent, followed
        // by the type.
        return stringOf(value) + ": " + type;
    }

}
