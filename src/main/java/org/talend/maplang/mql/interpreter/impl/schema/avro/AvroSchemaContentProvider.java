/*
 * Answers the interpreter's structural questions about Avro schemas: what kind a schema is, its
 * fields, element and value types, union alternatives, enum symbols, and its primitive or logical
 * type. Most queries first pass the schema through internalClean, which unwraps an optional schema
 * to its non-null branch, so callers can pass nullable schemas directly. Field lookups by name go
 * through AvroSchemaUtils with the shared AvroConfig. The DSQL and original name queries instead
 * match the record's exact Avro field names and read the property names the config supplies.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import static org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils.STRING_SCHEMA;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Provides the specific implementation of {@link org.apache.avro.Schema}.
 */
public class AvroSchemaContentProvider implements SchemaContentProvider<Schema> {

    /**
     * Custom property on an enum schema that names the type of its symbols; read only by
     * getSymbolType.
     */
    private String enumSymbolTypeProp = "talend.data.type"; //$NON-NLS-1$

    private AvroConfig avroConfig;

    public AvroSchemaContentProvider(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public boolean hasName(Schema schema) {
        // Only records and enums count as named here, after unwrapping, so a fixed schema reports
        // false.
        return isRecord(schema) || isEnum(schema);
    }

    @Override
    public String getName(Schema schema, boolean qualifiedName) {
        // Unwrapping first lets an optional record or enum report its own name and namespace.
        Schema cleanedSchema = internalClean(schema);
        return qualifiedName ? cleanedSchema.getFullName() : cleanedSchema.getName();
    }

    @Override
    public boolean isRecord(Schema schema) {
        return internalClean(schema).getType() == Type.RECORD;
    }

    @Override
    public boolean isArray(Schema schema) {
        return internalClean(schema).getType() == Type.ARRAY;
    }

    @Override
    public boolean isMap(Schema schema) {
        return internalClean(schema).getType() == Type.MAP;
    }

    @Override
    public boolean isChoice(Schema schema) {
        Schema cleanedSchema = internalClean(schema);
        return AvroSchemaUtils.isChoice(cleanedSchema);
    }

    @Override
    public boolean isEnum(Schema schema) {
        return internalClean(schema).getType() == Type.ENUM;
    }

    @Override
    public boolean isPrimitive(Schema schema) {
        // ENUM, FIXED, RECORD, ARRAY, MAP and a union that remains a union after cleaning all fall
        // through to false.
        switch (internalClean(schema).getType()) {
        case BOOLEAN:
        case BYTES:
        case DOUBLE:
        case FLOAT:
        case INT:
        case LONG:
        case STRING:
        case NULL:
            return true;
        default:
            return false;
        }
    }

    @Override
    public List<String> getFieldNames(Schema schema) {
        // Names come back in the record's declared order, as Avro field names rather than DSQL or
        // original names.
        return internalClean(schema).getFields().stream().map(f -> f.name()).collect(Collectors.toList());
    }

    @Override
    public Schema getFieldSchema(Schema schema, String name) {
        // The raw schema and the config go to AvroSchemaUtils.getField, which resolves the name;
        // when no field matches, null is returned.
        Field field = AvroSchemaUtils.getField(schema, name, avroConfig);
        return field != null ? field.schema() : null;
    }

    @Override
    public int getFieldIndex(Schema schema, String name) {
        return AvroSchemaUtils.getFieldIndex(schema, name, avroConfig);
    }

    @Override
    public boolean isOptionalField(Schema schema, String name) {
        Field field = AvroSchemaUtils.getField(schema, name, avroConfig);
        // A missing field is reported as not optional; an existing field is optional when its
        // schema has a null branch.
        return field != null ? AvroSchemaUtils.hasNullAlternative(field.schema()) : false;
    }

    @Override
    public String getDsqlFieldName(Schema schema, String fieldname) {
        Schema recordSchema = internalClean(schema);
        // This is an exact lookup by Avro field name; the DSQL name is then read by AvroUtils
        // using the property the config names.
        Field field = recordSchema.getField(fieldname);
        if (field != null) {
            return AvroUtils.getDsqlName(field, avroConfig.getDsqlNameProp());
        }
        return null;
    }

    @Override
    public String getOriginalFieldName(Schema schema, String fieldname) {
        Schema recordSchema = internalClean(schema);
        Field field = recordSchema.getField(fieldname);
        if (field != null) {
            return AvroUtils.getOriginalName(field, avroConfig.getOriginalNameProps());
        }
        return null;
    }

    /**
     * Every structural query calls this, so overriding it changes how all of them see optional
     * wrappers.
     */
    protected Schema internalClean(Schema schema) {
        return removeOptionalIfNeeded(schema);
    }

    /**
     * An optional primitive is kept, so that the Avro schema built back for a nullable array item
     * or map value keeps its null branch.
     */
    @Override
    public Schema clean(Schema schema) {
        // isPrimitive already looks through the wrapper, so an optional int comes back untouched
        // while an optional record is unwrapped.
        return isPrimitive(schema) ? schema : removeOptionalIfNeeded(schema);
    }

    /**
     * Removes the "optional" flag if the schema is optional.
     * 
     * @param schema the Avro schema
     * @return the schema without the "optional" flag
     */
    protected Schema removeOptionalIfNeeded(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema)) {
            return AvroSchemaUtils.getOptionalSchema(schema);
        }
        return schema;
    }

    @Override
    public Schema getElementType(Schema schema) {
        return internalClean(schema).getElementType();
    }

    @Override
    public Schema getValueType(Schema schema) {
        return internalClean(schema).getValueType();
    }

    @Override
    public Schema getMapEntrySchema(Schema schema) {
        Schema cleanedSchema = internalClean(schema);
        // A new record named entry is built on each call, with a string key and the map's value
        // type, whose own optional wrapper is also removed.
        Schema keySchema = SchemaBuilder.builder().stringType();
        Schema valueSchema = internalClean(cleanedSchema.getValueType());
        return SchemaBuilder.builder().record("entry").fields() //$NON-NLS-1$
                .name("key").type(keySchema).noDefault() //$NON-NLS-1$
                .name("value").type(valueSchema).noDefault() //$NON-NLS-1$
                .endRecord();
    }

    @Override
    public int getNbrOfAlternatives(Schema schema) {
        Schema cleanedSchema = internalClean(schema);
        if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
        }
        // Null branches are not counted: a union of null, string and int gives 2.
        return (int) cleanedSchema.getTypes().stream().filter(t -> t.getType() != Type.NULL).count();
    }

    @Override
    public Schema getAlternativeSchema(Schema schema, int alternativeIndex) {
        Schema cleanedSchema = internalClean(schema);
        if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
        }
        List<Schema> types =
                cleanedSchema.getTypes().stream().filter(t -> t.getType() != Type.NULL).collect(Collectors.toList());
        // Indexes skip null branches. In a union of null, string and int, index 0 is string and 1
        // is int, and an out-of-range index throws IndexOutOfBoundsException.
        return types.get(alternativeIndex);
    }

    @Override
    public Schema getSymbolType(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // Without the property, symbols are strings. With it, the property's text is mapped to an
        // Avro type and a new primitive schema of that type is returned.
        if (AvroSchemaUtils.hasCustomProp(checkedSchema, enumSymbolTypeProp)) {
            String enumSymbolTypeStr = AvroSchemaUtils.getCustomProp(checkedSchema, enumSymbolTypeProp);
            Type schemaType = AvroSchemaUtils.getSchemaType(enumSymbolTypeStr);
            return Schema.create(schemaType);
        }
        return STRING_SCHEMA;
    }

    @Override
    public List<String> getSymbols(Schema schema) {
        // The result is a read-only view, and any attempt to change it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(internalClean(schema).getEnumSymbols());
    }

    @Override
    public SchemaType getPrimitiveType(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // Logical types are checked before the base type so that a decimal, date, time or datetime
        // schema is not reported as its underlying Avro type.
        if (AvroSchemaUtils.isDecimal(checkedSchema)) {
            return SchemaType.DECIMAL;
        }
        if (AvroSchemaUtils.isDate(checkedSchema)) {
            return SchemaType.DATE;
        }
        if (AvroSchemaUtils.isTime(checkedSchema)) {
            return SchemaType.TIME;
        }
        if (AvroSchemaUtils.isDateTime(checkedSchema)) {
            return SchemaType.DATETIME;
        }
        switch (checkedSchema.getType()) {
        case BOOLEAN:
            return SchemaType.BOOLEAN;
        case BYTES:
            return SchemaType.BYTES;
        case DOUBLE:
            return SchemaType.DOUBLE;
        case FLOAT:
            return SchemaType.FLOAT;
        case INT:
            return SchemaType.INTEGER;
        case LONG:
            return SchemaType.LONG;
        case STRING:
            return SchemaType.STRING;
        case NULL:
            return SchemaType.NULL;
        default:
            // The message shows the schema as it was passed in, including any optional wrapper;
            // enums, records, arrays, maps, fixed schemas and unions end up here.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notPrimitive", schema));
        }
    }

    @Override
    public boolean hasDecimalScale(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // Both scale presence and scale value are read from the unwrapped schema, so an optional
        // decimal behaves like a plain one.
        return AvroSchemaUtils.isDecimalScaleDefined(checkedSchema);
    }

    @Override
    public int getDecimalScale(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        return AvroSchemaUtils.getDecimalScale(checkedSchema);
    }
}
