/*
 * Static helpers that let the MQL interpreter work with Avro schemas. They sort unions into
 * optional (null plus one branch) or choice, spot logical types through the "logicalType"
 * property, infer an Avro schema from a runtime value, and convert between Avro and MqlSchema by
 * handing work to the schema builders. Field lookups first unwrap an optional union. They then
 * send escaped names to the original-name properties and plain names to the Avro field name, then
 * the dsql-name property. The decimal helpers read a scale property stored either as an integer or
 * as a string.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericContainer;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class AvroSchemaUtils {

    /**
     * Property key whose mere presence on a schema is tested by hasEnumSymbolTypeProp; its value
     * is never read here.
     */
    public static final String DEFAULT_ENUM_SYMBOL_TYPE = "talend.data.type";

    public static final String LOGICAL_TYPE_PROP = "logicalType";

    public static final String LOGICAL_TYPE_DECIMAL = "decimal";

    public static final String LOGICAL_TYPE_DATE = "date";

    public static final String LOGICAL_TYPE_DURATION = "duration";

    public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";

    public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";

    /**
     * Keys of the decimal logical type properties; only the scale key is read in this class,
     * through getObjectProp.
     */
    public static final String LOGICAL_TYPE_DECIMAL_PRECISION = "precision";

    public static final String LOGICAL_TYPE_DECIMAL_SCALE = "scale";

    /**
     * Shared primitive schema instances; getSchema returns NULL_SCHEMA itself as its fallback
     * rather than a new schema.
     */
    public static final Schema STRING_SCHEMA = Schema.create(Schema.Type.STRING);
    public static final Schema BOOLEAN_SCHEMA = Schema.create(Schema.Type.BOOLEAN);
    public static final Schema DOUBLE_SCHEMA = Schema.create(Schema.Type.DOUBLE);
    public static final Schema FLOAT_SCHEMA = Schema.create(Schema.Type.FLOAT);
    public static final Schema LONG_SCHEMA = Schema.create(Schema.Type.LONG);

    public static final Schema INT_SCHEMA = Schema.create(Schema.Type.INT);
    public static final Schema NULL_SCHEMA = Schema.create(Schema.Type.NULL);

    /**
     * True only for a two-branch union holding a null branch, e.g. ["null","string"];
     * ["null","int","string"] has a null alternative but is not optional.
     */
    public static boolean isOptional(Schema schema) {
        return AvroSchemaUtils.hasNullAlternative(schema) && schema.getTypes().size() == 2;
    }

    /**
     * Lets callers pass either a record or a nullable record: an optional union yields its
     * non-null branch, anything else comes back unchanged.
     */
    public static Schema removeOptional(Schema schema) {
        if (isOptional(schema)) {
            return getOptionalSchema(schema);
        }

        return schema;
    }

    /**
     * A non-union schema gives false here, even a plain NULL schema, because only union branches
     * are inspected.
     */
    public static boolean hasNullAlternative(Schema schema) {
        if (schema.getType() != Schema.Type.UNION) {
            return false;
        }

        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() == Schema.Type.NULL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the position of the first null branch, or -1 when the union has none; a non-union
     * schema throws instead of returning -1.
     */
    public static int getNullAlternativeIndex(Schema schema) {
        if (schema.getType() != Schema.Type.UNION) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", schema));
        }

        List<Schema> types = schema.getTypes();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getType() == Schema.Type.NULL) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns null when the schema is not an optional union, so callers must check isOptional
     * first or handle null.
     */
    public static Schema getOptionalSchema(final Schema schema) {
        if (isOptional(schema)) {
            for (Schema altSchema : schema.getTypes()) {
                if (altSchema.getType() != Schema.Type.NULL) {
                    return altSchema;
                }
            }
        }

        return null;
    }

    public static boolean isUnion(Schema schema) {
        return schema.getType() == Schema.Type.UNION;
    }

    /**
     * Covers every union that is not exactly null plus one branch, including unions without null
     * and unions of null with two or more branches.
     */
    public static boolean isChoice(Schema schema) {
        return isUnion(schema) && !isOptional(schema);
    }

    public static boolean isDate(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DATE);
    }

    public static boolean isTime(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIME_MILLIS);
    }

    public static boolean isDateTime(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIMESTAMP_MILLIS);
    }

    public static boolean isDecimal(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DECIMAL);
    }

    /**
     * Calling equals on the argument makes a missing property give false, but logicalType itself
     * must not be null.
     */
    public static boolean isLogicalType(Schema schema, String logicalType) {
        return logicalType.equals(schema.getProp(LOGICAL_TYPE_PROP));
    }

    /**
     * Resolution order: Avro containers report their own schema, maps are inferred from their
     * values, other non-null values go through ExprValueType to a primitive MqlSchema, and
     * everything else, including null, gives NULL_SCHEMA.
     */
    public static Schema getSchema(Object value) {
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        }

        if (value instanceof Map) {
            // Unchecked cast; map keys are taken as strings. An empty map makes buildAvroMapSchema
            // return null, so this method can return null in that case.
            return buildAvroMapSchema((Map<String, Object>) value);
        }

        if (value != null) {
            ExprValueType exprValueType = ExprValueType.getType(value.getClass());
            if (exprValueType != null) {
                MqlSchema mqlSchema = MqlSchemaUtils.get(exprValueType);
                if (mqlSchema instanceof PrimitiveMqlSchema) {
                    PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
                    // The scale is set on a copy, not on the instance returned by
                    // MqlSchemaUtils.get; e.g. new BigDecimal("12.340") has scale 3, so the built
                    // schema carries scale 3.
                    if (primitiveMqlSchema.isDecimal() && value instanceof BigDecimal) {
                        primitiveMqlSchema = (PrimitiveMqlSchema) primitiveMqlSchema.copy();
                        primitiveMqlSchema.setScale(((BigDecimal) value).scale());
                    }
                    AvroSchemaBuilder builder = new AvroSchemaBuilder();
                    return builder.primitive(primitiveMqlSchema);
                }
            }
        }

        return NULL_SCHEMA;
    }

    /**
     * Infers one value schema for the whole map by calling getSchema on each value; a null value
     * adds NULL_SCHEMA, while a nested empty map adds nothing because its null result is skipped.
     */
    private static Schema buildAvroMapSchema(final Map<String, Object> avroMap) {
        Schema valueSchema = null;
        Set<Schema> valueSchemaSet = new HashSet<>();

        for (final Object value : avroMap.values()) {
            Schema valSchema = getSchema(value);
            if (valSchema != null) {
                valueSchemaSet.add(valSchema);
            }
        }

        if (!valueSchemaSet.isEmpty()) {
            // Values with different inferred schemas become a union whose branch order follows
            // HashSet iteration, so that order is not fixed from run to run.
            if (valueSchemaSet.size() > 1) {
                // Merge different value types into a union
                SchemaBuilder.UnionAccumulator<Schema> unionAcc = null;
                Iterator<Schema> iter = valueSchemaSet.iterator();
                while (iter.hasNext()) {
                    Schema schema = iter.next();
                    if (unionAcc == null) {
                        // The first schema opens the union and each later one is appended with
                        // and(), so the accumulator is non-null by the time endUnion is called.
                        unionAcc = SchemaBuilder.builder().unionOf().type(schema);
                    } else {
                        unionAcc = unionAcc.and().type(schema);
                    }
                }
                valueSchema = unionAcc.endUnion();
            } else {
                // All values share one schema, so it is used directly with no union wrapper.
                valueSchema = valueSchemaSet.iterator().next();
            }

            return SchemaBuilder.builder().map().values(valueSchema);
        }

        // Reached when the map is empty or every value was a nested empty map.
        return null;
    }

    /**
     * Same conversion as the overload below, but the builder also receives a schema cache.
     */
    public static MqlSchema toMqlSchema(final MqlInterpreterContext context, Schema schema, final AvroConfig avroConfig,
            final SchemaCache<Schema> schemaCache) {
        AvroSchemaContentProvider avroSchemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, avroSchemaContentProvider, schemaCache);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    public static MqlSchema toMqlSchema(final MqlInterpreterContext context, Schema schema, final AvroConfig avroConfig) {
        AvroSchemaContentProvider avroSchemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, avroSchemaContentProvider);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    /**
     * Uses the default Avro configuration from AvroUtils.
     */
    public static MqlSchema toMqlSchema(final MqlInterpreterContext context, Schema schema) {
        return toMqlSchema(context, schema, AvroUtils.getDefaultAvroConfig());
    }

    public static Schema toAvroSchema(final MqlSchema mqlSchema) {
        return toAvroSchema(mqlSchema, AvroUtils.getDefaultAvroConfig());
    }

    /**
     * The builder gets the dsql-name property and the first original-name property from the
     * config; the CustomSchemaBuilder is given no interpreter context.
     */
    public static Schema toAvroSchema(final MqlSchema mqlSchema, final AvroConfig avroConfig) {
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()));
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(null, avroSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }

    public static Schema toAvroSchema(final MqlSchema mqlSchema, final MqlInterpreterContext context,
            final AvroConfig avroConfig) {
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()));
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(context, avroSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }

    /**
     * A context that also implements SchemaCache may already hold the Avro form of this MqlSchema;
     * that cached value is returned only when it really is an Avro Schema.
     */
    public static Schema toAvroSchema(final MqlSchema mqlSchema, final MqlInterpreterContext context) {
        if (context instanceof SchemaCache) {
            SchemaCache<?> schemaCache = (SchemaCache) context;
            Object schema = schemaCache.getSchema(mqlSchema);
            if (schema instanceof Schema) {
                return (Schema) schema;
            }
        }

        // Unchecked cast: the builder from the context's schema config must produce Avro schemas
        // for the result to be valid.
        org.talend.maplang.mql.interpreter.schema.SchemaBuilder<Schema> avroSchemaBuilder = (org.talend.maplang.mql.interpreter.schema.SchemaBuilder<Schema>) context
                .getSchemaConfig().getSchemaBuilder();
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(context, avroSchemaBuilder, (SchemaCache) context);
        return builder.buildSchema(mqlSchema);
    }

    public static boolean hasEnumSymbolTypeProp(final Schema schema) {
        return hasCustomProp(schema, DEFAULT_ENUM_SYMBOL_TYPE);
    }

    /**
     * Only checks that the property is present; its value is not inspected.
     */
    public static boolean hasCustomProp(final Schema schema, final String prop) {
        return schema.getProp(prop) != null;
    }

    public static String getCustomProp(final Schema schema, final String prop) {
        return schema.getProp(prop);
    }

    /**
     * Matching is case-insensitive and accepts aliases, e.g. "Integer" and "INT" both give INT and
     * "bool" gives BOOLEAN; any other name throws MqlSchemaException.
     */
    public static Schema.Type getSchemaType(final String typeName) {
        switch (typeName.toLowerCase()) {
            case "int":
            case "integer":
                return Schema.Type.INT;
            case "long":
                return Schema.Type.LONG;
            case "bool":
            case "boolean":
                return Schema.Type.BOOLEAN;
            case "float":
                return Schema.Type.FLOAT;
            case "double":
                return Schema.Type.DOUBLE;
            case "string":
                return Schema.Type.STRING;
            default:
                throw new MqlSchemaException(Messages.getMessage("AvroSchemaUtils.unsupportedDataType", typeName));
        }
    }

    /**
     * An escaped name is unescaped and matched only against original-name properties. A plain name
     * is tried as an Avro field name only if it is valid Avro, and then against the dsql-name
     * property. Returns null when nothing matches.
     */
    public static Schema.Field getField(final Schema schema, final String name, final AvroConfig avroConfig) {
        boolean escaped = DslEscapeUtils.isEscaped(name);
        String fieldName = escaped ? DslEscapeUtils.unescape(name) : name;
        boolean validAvroName = escaped ? false : AvroUtils.isValidAvroName(name);
        Schema recordSchema = AvroSchemaUtils.removeOptional(schema);

        if (escaped) {
            return getFieldWithOriginalName(recordSchema, fieldName, avroConfig.getOriginalNameProps());
        } else {
            return getFieldWithDsqlName(recordSchema, fieldName, validAvroName, avroConfig.getDsqlNameProp());
        }
    }

    /**
     * The direct getField lookup is skipped for invalid Avro names; e.g. "first name" goes
     * straight to scanning the fields' dsql-name property. The first match in field order wins.
     */
    public static Schema.Field getFieldWithDsqlName(final Schema schema, final String name, final boolean validAvroName,
            final String dsqlNameProp) {

        Schema.Field field = null;
        if (validAvroName) {
            field = schema.getField(name);
        }

        if (field == null) {
            Optional<Schema.Field> optionalField = schema.getFields().stream().filter(
                    f -> AvroUtils.hasDsqlName(f, dsqlNameProp) && AvroUtils.getDsqlName(f, dsqlNameProp).equals(name))
                    .findFirst();
            field = optionalField.isPresent() ? optionalField.get() : null;
        }

        return field;
    }

    /**
     * Compares the already unescaped name with each field's original name, which is found through
     * the listed properties; the first match wins and null means none matched.
     */
    public static Schema.Field getFieldWithOriginalName(final Schema schema, final String name, final String[] originalNameProps) {
        Optional<Schema.Field> optionalField = schema.getFields().stream()
                .filter(f -> AvroUtils.hasOriginalName(f, originalNameProps)
                        && AvroUtils.getOriginalName(f, originalNameProps).equals(name))
                .findFirst();
        return optionalField.isPresent() ? optionalField.get() : null;
    }

    /**
     * Same routing as getField, but returns the field's position, or -1 when no field matches.
     */
    public static int getFieldIndex(final Schema schema, final String name, final AvroConfig avroConfig) {
        boolean escaped = DslEscapeUtils.isEscaped(name);
        String fieldName = escaped ? DslEscapeUtils.unescape(name) : name;
        boolean validAvroName = escaped ? false : AvroUtils.isValidAvroName(name);
        Schema recordSchema = AvroSchemaUtils.removeOptional(schema);

        if (escaped) {
            return getFieldIndexWithOriginalName(recordSchema, fieldName, avroConfig.getOriginalNameProps());
        } else {
            return getFieldIndexWithDsqlName(recordSchema, fieldName, validAvroName, avroConfig.getDsqlNameProp());
        }
    }

    /**
     * Two passes over the same list: first the exact Avro name, if it is valid, then the dsql-name
     * property. So an Avro name match beats a dsql-name match on an earlier field.
     */
    public static int getFieldIndexWithDsqlName(final Schema schema, final String name, final boolean validAvroName,
            final String dsqlNameProp) {
        int fieldIndex = -1;
        List<Schema.Field> fields = schema.getFields();
        // first check the Avro field name
        if (validAvroName) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).name().equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }

        // then, check dsql name
        if (fieldIndex < 0) {
            for (int i = 0; i < fields.size(); i++) {
                Schema.Field field = fields.get(i);
                if (AvroUtils.hasDsqlName(field, dsqlNameProp) && AvroUtils.getDsqlName(field, dsqlNameProp).equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }

        return fieldIndex;
    }

    /**
     * Escaped-name counterpart of the dsql lookup; it returns the first matching position or -1.
     */
    public static int getFieldIndexWithOriginalName(final Schema schema, final String name, final String[] originalNameProps) {
        List<Schema.Field> fields = schema.getFields();
        for (int i = 0; i < fields.size(); i++) {
            Schema.Field field = fields.get(i);
            if (AvroUtils.hasOriginalName(field, originalNameProps)
                    && AvroUtils.getOriginalName(field, originalNameProps).equals(name)) {
                return i;
            }
        }

        return -1;
    }

    // logical type
    public static int getLogicalTypeDecimalScale(final Schema schema) {
        return getIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    private static boolean hasLogicalTypeDecimalScale(final Schema schema) {
        return hasIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    /**
     * Only checks presence; a property holding a non-integer value still counts as defined.
     */
    private static boolean hasIntegerCustomProp(final Schema schema, final String propKey) {
        return schema.getObjectProp(propKey) != null;
    }

    /**
     * Accepts an Integer or a numeric string, e.g. "2" gives 2. A non-numeric string throws
     * NumberFormatException and any other type fails the Integer cast.
     */
    private static int getIntegerCustomProp(final Schema schema, final String propKey) {
        Object o = schema.getObjectProp(propKey);
        if (o == null) {
            return 0;
        }

        if (o instanceof String) {
            return Integer.parseInt((String) o);
        }

        return (Integer) o;
    }

    /**
     * Requires both the decimal logical type and an explicit scale property.
     */
    public static boolean isDecimalScaleDefined(final Schema schema) {
        return isDecimal(schema) && hasLogicalTypeDecimalScale(schema);
    }

    /**
     * Non-decimal schemas give 0, and so do decimal schemas without a scale property, through the
     * default in getIntegerCustomProp.
     */
    public static int getDecimalScale(final Schema schema) {
        if (isDecimal(schema)) {
            return getLogicalTypeDecimalScale(schema);
        } else {
            return 0;
        }
    }
}
