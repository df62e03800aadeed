package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

/**
 * Builds Avro schemas for MQL schemas.
 * <p>
 * A record field keeps its MQL name as Avro name when that name is a valid Avro name; otherwise
 * the Avro name is derived from it, and the MQL name is written in the field property
 * {@code dsqlNameProp}. The original name of a field (the raw source name, or the unescaped MQL
 * name) is written in the field property {@code originalNameProp}. An optional field is a union
 * of null and its schema, with a null default. Records and enums built with a name are remembered
 * by that name; unnamed ones get a generated name, and an unnamed record with the fields of one
 * built before is that one, so that the same MQL record built twice gives the same Avro record.
 * </p>
 */
public class AvroSchemaBuilder implements SchemaBuilder<Schema> {

    /**
     * Precision given to decimals, which carry no precision in MQL; raised to the scale when the
     * scale is larger.
     */
    private static final int DEFAULT_DECIMAL_PRECISION = 38;

    /**
     * When null, the property is never written; the same holds for originalNameProp.
     */
    private String dsqlNameProp;

    private String originalNameProp;

    /**
     * Keyed by MQL name. A later record or enum built with the same name replaces the earlier
     * entry.
     */
    private Map<String, Schema> namedSchemas = new HashMap<>();

    /**
     * Shared by records and enums, so numbers never repeat within one builder: "record_1", then
     * "enum_2", then "record_3".
     */
    private int generatedNameCount;

    /**
     * Lists are equal when their fields are equal in order, so the same fields in another order
     * give a distinct record.
     */
    private Map<List<Schema.Field>, Schema> generatedRecords = new HashMap<>();

    public AvroSchemaBuilder() {
        this(null, null);
    }

    public AvroSchemaBuilder(String dsqlNameProp, String originalNameProp) {
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProp = originalNameProp;
    }

    @Override
    public Schema getSchema(String schemaName) {
        return namedSchemas.get(schemaName);
    }

    @Override
    public Schema getRecord(String schemaName) {
        return getNamedSchema(schemaName, Schema.Type.RECORD);
    }

    @Override
    public Schema getEnum(String schemaName) {
        return getNamedSchema(schemaName, Schema.Type.ENUM);
    }

    private Schema getNamedSchema(String schemaName, Schema.Type type) {
        Schema schema = namedSchemas.get(schemaName);
        // Returns null both when the name is absent and when it holds a schema of another type.
        return schema != null && schema.getType() == type ? schema : null;
    }

    private String generateName(String prefix) {
        generatedNameCount++;
        return prefix + "_" + generatedNameCount; //$NON-NLS-1$
    }

    @Override
    public RecordSchemaBuilder<Schema> record(String schemaName) {
        return new AvroRecordSchemaBuilder(schemaName);
    }

    @Override
    public ArraySchemaBuilder<Schema> array() {
        return new ArraySchemaBuilder<Schema>() {

            private Schema itemSchema;

            @Override
            public ArraySchemaBuilder<Schema> items(Schema elementType) {
                itemSchema = elementType;
                return this;
            }

            @Override
            public ArraySchemaBuilder<Schema> items(String elementName) {
                // The name is only looked up among records and enums this builder built with a
                // name; any other name gives null.
                return items(getSchema(elementName));
            }

            @Override
            public Schema build() {
                return Schema.createArray(itemSchema);
            }
        };
    }

    @Override
    public MapSchemaBuilder<Schema> map() {
        return new MapSchemaBuilder<Schema>() {

            private Schema valueSchema;

            @Override
            public MapSchemaBuilder<Schema> values(Schema valueType) {
                valueSchema = valueType;
                return this;
            }

            @Override
            public MapSchemaBuilder<Schema> values(String valueName) {
                return values(getSchema(valueName));
            }

            @Override
            public Schema build() {
                return Schema.createMap(valueSchema);
            }
        };
    }

    /**
     * A choice becomes a union; alternatives that are unions themselves give their branches, since
     * Avro unions cannot nest. A union holds one branch per Avro type name, so an alternative
     * whose name is already there (bytes after a decimal, int after a date) is left out.
     */
    @Override
    public ChoiceSchemaBuilder<Schema> choice() {
        return new ChoiceSchemaBuilder<Schema>() {

            private List<Schema> types = new ArrayList<>();

            @Override
            public ChoiceSchemaBuilder<Schema> addType(Schema alternativeType) {
                if (alternativeType.getType() == Schema.Type.UNION) {
                    for (Schema type : alternativeType.getTypes()) {
                        addType(type);
                    }
                } else if (types.stream().noneMatch(type -> type.getFullName().equals(alternativeType.getFullName()))) {
                    types.add(alternativeType);
                }
                return this;
            }

            @Override
            public ChoiceSchemaBuilder<Schema> addType(String alternativeName) {
                return addType(getSchema(alternativeName));
            }

            @Override
            public Schema build() {
                return Schema.createUnion(types);
            }
        };
    }

    /**
     * Symbols of another type than string are named in the schema property
     * {@link AvroSchemaUtils#DEFAULT_ENUM_SYMBOL_TYPE}.
     */
    @Override
    public EnumSchemaBuilder<Schema> enumeration(String schemaName) {
        return new EnumSchemaBuilder<Schema>() {

            private Schema symbolSchema;

            private List<String> symbols = new ArrayList<>();

            @Override
            public EnumSchemaBuilder<Schema> symbolType(Schema symbolType) {
                symbolSchema = symbolType;
                return this;
            }

            @Override
            public EnumSchemaBuilder<Schema> symbol(String symbolName) {
                symbols.add(symbolName);
                return this;
            }

            @Override
            public Schema build() {
                String name = schemaName != null ? schemaName : generateName("enum"); //$NON-NLS-1$
                Schema enumSchema = Schema.createEnum(name, null, null, symbols);
                // String is the default symbol type, so it gets no property.
                if (symbolSchema != null && symbolSchema.getType() != Schema.Type.STRING) {
                    enumSchema.addProp(AvroSchemaUtils.DEFAULT_ENUM_SYMBOL_TYPE, symbolSchema.getType().getName());
                }
                // Unnamed enums are not remembered and cannot be referred to by name.
                if (schemaName != null) {
                    namedSchemas.put(schemaName, enumSchema);
                }
                return enumSchema;
            }
        };
    }

    /**
     * A new schema is created on every call, so properties added later never reach a shared
     * instance. Dates, times and date-times use the logical types date, time-millis and
     * timestamp-millis; decimals are bytes with the decimal logical type, and a decimal without
     * scale gets no scale property.
     */
    @Override
    public Schema primitive(PrimitiveMqlSchema schema) {
        // A nullable array item or map value read from Avro keeps its null branch.
        Schema avroSchema = schema.getSchema(Schema.class);
        if (avroSchema != null && AvroSchemaUtils.isOptional(avroSchema)) {
            // The copy has no Avro schema attached, so the recursive call takes the switch below
            // instead of coming back here.
            PrimitiveMqlSchema nonNullSchema = (PrimitiveMqlSchema) schema.copy();
            nonNullSchema.setSchema(null);
            return optional(primitive(nonNullSchema));
        }
        switch (schema.getSchemaType()) {
        case BOOLEAN:
            return Schema.create(Schema.Type.BOOLEAN);
        case BYTES:
            return Schema.create(Schema.Type.BYTES);
        case DATE:
            return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        case DATETIME:
            return LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));
        case DECIMAL:
            return decimal(schema);
        case DOUBLE:
            return Schema.create(Schema.Type.DOUBLE);
        case FLOAT:
            return Schema.create(Schema.Type.FLOAT);
        case INTEGER:
            return Schema.create(Schema.Type.INT);
        case LONG:
            return Schema.create(Schema.Type.LONG);
        case NULL:
            return Schema.create(Schema.Type.NULL);
        case STRING:
            return Schema.create(Schema.Type.STRING);
        case TIME:
            return LogicalTypes.timeMillis().addToSchema(Schema.create(Schema.Type.INT));
        default:
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notPrimitive", schema.getSchemaType()));
        }
    }

    private Schema decimal(PrimitiveMqlSchema schema) {
        Schema decimalSchema = Schema.create(Schema.Type.BYTES);
        if (schema.isScaleDefined()) {
            int scale = schema.getScale();
            // Avro rejects a scale larger than the precision. Scale 2 gives decimal(38, 2); scale
            // 40 gives decimal(40, 40).
            return LogicalTypes.decimal(Math.max(DEFAULT_DECIMAL_PRECISION, scale), scale).addToSchema(decimalSchema);
        }
        // The properties are set by hand so that no scale property is written.
        decimalSchema.addProp(AvroSchemaUtils.LOGICAL_TYPE_PROP, AvroSchemaUtils.LOGICAL_TYPE_DECIMAL);
        decimalSchema.addProp(AvroSchemaUtils.LOGICAL_TYPE_DECIMAL_PRECISION, DEFAULT_DECIMAL_PRECISION);
        return decimalSchema;
    }

    /**
     * A union with null as first branch, so that null is a valid default.
     */
    private static Schema optional(Schema schema) {
        // Null is returned as it is rather than wrapped, because a union cannot hold null twice.
        if (schema.getType() == Schema.Type.NULL) {
            return schema;
        }
        List<Schema> types = new ArrayList<>();
        types.add(Schema.create(Schema.Type.NULL));
        if (schema.getType() == Schema.Type.UNION) {
            // A union with null already first is kept as it is.
            if (schema.getTypes().get(0).getType() == Schema.Type.NULL) {
                return schema;
            }
            // Null is moved to the front and the other branches keep their order: [string, null]
            // gives [null, string].
            for (Schema type : schema.getTypes()) {
                if (type.getType() != Schema.Type.NULL) {
                    types.add(type);
                }
            }
        } else {
            types.add(schema);
        }
        return Schema.createUnion(types);
    }

    /**
     * The record schema is created at once and, when named, remembered, so that fields built
     * later can refer to it by name (recursive records). Its fields are set by build().
     */
    private class AvroRecordSchemaBuilder implements RecordSchemaBuilder<Schema> {

        private Schema recordSchema;

        private boolean generatedName;

        private List<FieldDef> fields = new ArrayList<>();

        AvroRecordSchemaBuilder(String schemaName) {
            // build() uses this to decide whether an equal generated record can be reused.
            generatedName = schemaName == null;
            String name = schemaName != null ? schemaName : generateName("record"); //$NON-NLS-1$
            recordSchema = Schema.createRecord(name, null, null, false);
            if (schemaName != null) {
                // The record is registered before its fields exist, so a field schema built later
                // can find it by name.
                namedSchemas.put(schemaName, recordSchema);
            }
        }

        @Override
        public RecordSchemaBuilder<Schema> field(int fieldPosition, String fieldName, String originalFieldName,
                Schema fieldSchema, boolean optional) {
            // Fields keep the order of the calls.
            fields.add(new FieldDef(fieldName, originalFieldName, fieldSchema, optional));
            return this;
        }

        @Override
        public RecordSchemaBuilder<Schema> field(int fieldPosition, String fieldName, String originalFieldName,
                String fieldSchema, boolean optional) {
            return field(fieldPosition, fieldName, originalFieldName, getSchema(fieldSchema), optional);
        }

        /**
         * Valid Avro names are taken first, so that a derived name never takes the name of a later
         * field.
         */
        @Override
        public Schema build() {
            // First pass: valid names are reserved before any name is derived.
            Set<String> usedNames = new HashSet<>();
            for (FieldDef field : fields) {
                if (AvroUtils.isValidAvroName(field.name)) {
                    usedNames.add(field.name);
                }
            }
            List<Schema.Field> avroFields = new ArrayList<>();
            for (FieldDef field : fields) {
                String avroName = field.name;
                if (!AvroUtils.isValidAvroName(field.name)) {
                    avroName = deriveAvroName(field.name, usedNames);
                    // Each derived name is reserved too, so "a b" and "a-b" become "a_b" and
                    // "a_b_1".
                    usedNames.add(avroName);
                }
                // The null default is valid only because optional() puts null first in the union.
                Schema.Field avroField = field.optional
                        ? new Schema.Field(avroName, optional(field.schema), null, JsonProperties.NULL_VALUE)
                        : new Schema.Field(avroName, field.schema);
                // The MQL name is written only when the field was renamed.
                if (dsqlNameProp != null && !avroName.equals(field.name)) {
                    avroField.addProp(dsqlNameProp, field.name);
                }
                String originalName = field.originalName;
                // With no original name given, an escaped name yields its unescaped form: "`first
                // name`" gives "first name".
                if (originalName == null && DslEscapeUtils.isEscaped(field.name)) {
                    originalName = DslEscapeUtils.unescape(field.name);
                }
                if (originalNameProp != null && originalName != null) {
                    avroField.addProp(originalNameProp, originalName);
                }
                avroFields.add(avroField);
            }
            if (generatedName) {
                // If an equal field list was built before for a generated name, that earlier
                // record is returned. This record then stays without fields, and its generated
                // number goes unused.
                Schema generatedRecord = generatedRecords.putIfAbsent(avroFields, recordSchema);
                if (generatedRecord != null) {
                    return generatedRecord;
                }
            }
            // Avro lets a record's fields be set only once, so build() is meant to be called once
            // per builder.
            recordSchema.setFields(avroFields);
            return recordSchema;
        }

        /**
         * Every character that cannot be in an Avro name becomes '_', a leading digit gets a '_'
         * before it, and a numeric suffix makes the name unique: "`first name`" gives
         * "first_name".
         */
        private String deriveAvroName(String name, Set<String> usedNames) {
            String rawName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < rawName.length(); i++) {
                char c = rawName.charAt(i);
                // Only ASCII letters, digits and '_' are kept.
                boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (c >= '0' && c <= '9');
                buf.append(valid ? c : '_');
            }
            // An empty raw name gives "_".
            if (buf.length() == 0 || Character.isDigit(buf.charAt(0))) {
                buf.insert(0, '_');
            }
            String baseName = buf.toString();
            String avroName = baseName;
            // The suffix counts from 1: "a_b", then "a_b_1", then "a_b_2".
            for (int i = 1; usedNames.contains(avroName); i++) {
                avroName = baseName + "_" + i; //$NON-NLS-1$
            }
            return avroName;
        }
    }

    private static class FieldDef {

        private String name;

        private String originalName;

        private Schema schema;

        private boolean optional;

        FieldDef(String name, String originalName, Schema schema, boolean optional) {
            this.name = name;
            this.originalName = originalName;
            this.schema = schema;
            this.optional = optional;
        }
    }

}
