package org.talend.maplang.mql.interpreter.impl.avro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.regex.Pattern;

import org.apache.avro.Schema;

/**
 * Avro helpers: field name properties, Avro names, and the conversions of the Avro logical types
 * (decimal bytes, date, time-millis, timestamp-millis).
 */
public final class AvroUtils {

    /**
     * Default property holding the MQL (DSQL) name of a field, when it differs from the Avro name.
     */
    public static final String DEFAULT_DSQL_NAME_PROP = "mql.dsqlName";

    /**
     * Default property holding the original (source) name of a field.
     */
    public static final String DEFAULT_ORIGINAL_NAME_PROP = "mql.originalName";

    private static final AvroConfig DEFAULT_AVRO_CONFIG = new AvroConfig(DEFAULT_DSQL_NAME_PROP,
            DEFAULT_ORIGINAL_NAME_PROP);

    private static final Pattern AVRO_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final String DECIMAL_SCALE_PROP = "scale";

    private AvroUtils() {
    }

    public static AvroConfig getDefaultAvroConfig() {
        return DEFAULT_AVRO_CONFIG;
    }

    /**
     * The first property name, or null when there is none.
     */
    public static String getFirstOriginalNameProp(String[] originalNameProps) {
        return originalNameProps != null && originalNameProps.length > 0 ? originalNameProps[0] : null;
    }

    /**
     * An Avro name starts with a letter or an underscore, followed by letters, digits or
     * underscores.
     */
    public static boolean isValidAvroName(String name) {
        return name != null && AVRO_NAME.matcher(name).matches();
    }

    public static boolean hasDsqlName(Schema.Field field, String dsqlNameProp) {
        return dsqlNameProp != null && field.getProp(dsqlNameProp) != null;
    }

    public static String getDsqlName(Schema.Field field, String dsqlNameProp) {
        return dsqlNameProp != null ? field.getProp(dsqlNameProp) : null;
    }

    public static boolean hasOriginalName(Schema.Field field, String[] originalNameProps) {
        return getOriginalName(field, originalNameProps) != null;
    }

    /**
     * The value of the first of the properties that the field carries, or null.
     */
    public static String getOriginalName(Schema.Field field, String[] originalNameProps) {
        if (originalNameProps != null) {
            for (String prop : originalNameProps) {
                String originalName = prop != null ? field.getProp(prop) : null;
                if (originalName != null) {
                    return originalName;
                }
            }
        }
        return null;
    }

    /**
     * Encodes the decimal as the big-endian two's-complement bytes of its unscaled value. When
     * the schema (or a branch of it, for a union) gives a scale, the value is first brought to
     * that scale (rounding half up); otherwise it keeps its own scale.
     */
    public static ByteBuffer decimalToBytes(BigDecimal value, Schema decimalSchema) {
        Integer scale = getScale(decimalSchema);
        BigDecimal decimal = scale != null ? value.setScale(scale, RoundingMode.HALF_UP) : value;
        return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
    }

    /**
     * Decodes the bytes with the scale of the schema (0 when it gives none). The buffer position
     * is left unchanged.
     */
    public static BigDecimal bytesToDecimal(ByteBuffer bytes, Schema decimalSchema) {
        ByteBuffer buffer = bytes.duplicate();
        byte[] array = new byte[buffer.remaining()];
        buffer.get(array);
        Integer scale = getScale(decimalSchema);
        return new BigDecimal(new BigInteger(array), scale != null ? scale : 0);
    }

    /**
     * Avro date: days since 1970-01-01.
     */
    public static LocalDate integerToDate(Integer days) {
        return LocalDate.ofEpochDay(days);
    }

    /**
     * Avro time-millis: milliseconds after midnight.
     */
    public static LocalTime integerToTime(Integer millis) {
        return LocalTime.ofNanoOfDay(millis * 1_000_000L);
    }

    /**
     * Avro timestamp-millis: milliseconds since 1970-01-01T00:00Z, given in UTC.
     */
    public static OffsetDateTime longToDateTime(Long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    private static Integer getScale(Schema schema) {
        if (schema == null) {
            return null;
        }
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema type : schema.getTypes()) {
                Integer scale = getScale(type);
                if (scale != null) {
                    return scale;
                }
            }
            return null;
        }
        Object scale = schema.getObjectProp(DECIMAL_SCALE_PROP);
        if (scale instanceof Number) {
            return ((Number) scale).intValue();
        }
        if (scale instanceof String) {
            return Integer.valueOf((String) scale);
        }
        return null;
    }

}
