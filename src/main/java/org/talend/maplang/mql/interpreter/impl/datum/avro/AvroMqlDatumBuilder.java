package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Builds MQL datums whose values are Avro generic data: records are GenericData.Records and arrays
 * GenericData.Arrays, built against the Avro schema of their MQL schema; maps are LinkedHashMaps
 * with String keys.
 * <p>
 * When the MQL schema is missing or has unknown parts, the schema is inferred from the added
 * datums at build time, and its Avro form is built through the context.
 * </p>
 */
public class AvroMqlDatumBuilder implements MqlDatumBuilder {

    /**
     * Passed only to record builders, where it decides how a field name is looked up in an Avro
     * record schema.
     */
    private AvroConfig avroConfig;

    public AvroMqlDatumBuilder(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        Object adaptedValue = context.adaptFromMql(value, mqlSchema);
        // When adaptation yields the missing marker, a MissingDatum is returned instead of a datum
        // that wraps it.
        return MissingDatum.isMissingValue(adaptedValue)
                ? new MissingDatum()
                : new SingleMqlDatum(context, adaptedValue, context.getMqlSchemaForAdapt(value, mqlSchema));
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroRecordBuilder(mqlSchema, context, avroConfig);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // A null schema or one that is not a map gives an array builder.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new AvroMapBuilder(mqlSchema, context);
        } else {
            return new AvroArrayBuilder(mqlSchema, context);
        }
    }

    @Override
    public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroArrayBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroMapBuilder(mqlSchema, context);
    }

    /**
     * The Avro schema of a complete MQL schema: the one attached to it, else one built through the
     * context (which attaches it). Null for a null schema or one with unknown parts.
     */
    private static Schema getAvroSchema(MqlSchema mqlSchema, MqlInterpreterContext context) {
        // Returning null makes the builders infer a complete schema from the added values in
        // build().
        if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)) {
            return null;
        }
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = AvroSchemaUtils.toAvroSchema(mqlSchema, context);
        }
        // The optional form is removed because GenericData.Record and GenericData.Array need the
        // record or array schema itself, not a union around it.
        return AvroSchemaUtils.removeOptional(schema);
    }

    /**
     * The schema of a value for inference: its own MQL schema when complete, else the one derived
     * from the value.
     */
    private static MqlSchema getValueSchema(Object value, MqlSchema valueSchema, MqlInterpreterContext context) {
        // An incomplete own schema is of no use for inference, so the schema is derived from the
        // adapted value instead.
        if (valueSchema == null || MqlSchemaUtils.hasUnknown(valueSchema)) {
            return context.getMqlSchemaForValue(value);
        }
        return valueSchema;
    }

    /**
     * Adapts the value to the target schema, or to its own schema when there is no target. A
     * decimal already encoded under its own decimal schema, or a map holding values in their Avro
     * form, is read with its own schema first, so that it is encoded again under the target one
     * (with the scale of a target decimal, or as the branch of a target choice).
     */
    private static Object adaptValue(Object value, MqlSchema valueSchema, MqlSchema targetSchema,
            MqlInterpreterContext context) {
        if (targetSchema == null) {
            return context.adaptFromMql(value, valueSchema);
        }
        // Schemas are compared by identity, so an equal but distinct schema still goes through
        // adaptation.
        if (targetSchema == valueSchema || MqlSchemaUtils.isChoice(targetSchema) && ((ChoiceMqlSchema) targetSchema)
                .getAlternatives().stream().anyMatch(alt -> alt.getSchema() == valueSchema)) {
            // Already adapted to it or to one of its alternatives (a value under a choice cannot be
            // adapted twice).
            return value;
        }
        Object valueToAdapt = value;
        // As && binds tighter than ||, every Map is read back with its own schema, even when that
        // schema is null; a ByteBuffer is read back only under a decimal schema.
        if (value instanceof ByteBuffer && valueSchema != null && MqlSchemaUtils.isDecimal(MqlSchemaUtils.unref(valueSchema))
                || value instanceof Map) {
            valueToAdapt = context.adaptToMql(value, valueSchema);
        }
        return context.adaptFromMql(valueToAdapt, targetSchema);
    }

    /**
     * Different schemas give a choice; no schema gives the null schema.
     */
    private static MqlSchema mergeSchemas(Set<MqlSchema> schemas) {
        MqlSchema mergedSchema = null;
        for (MqlSchema schema : schemas) {
            mergedSchema = mergedSchema == null ? schema
                    : MqlSchemaUtils.convertToChoiceIfNeededAndAppend(mergedSchema, schema);
        }
        // A copy, so that whoever takes the merged schema cannot change the shared constant.
        return mergedSchema != null ? mergedSchema : MqlSchemaConstants.NULL_SCHEMA.copy();
    }

    /**
     * Holds an adapted field until build(), since the record schema may only be inferred there.
     */
    private static class FieldValue {

        private String name;

        private String originalName;

        private Object value;

        private MqlSchema schema;

        FieldValue(String name, String originalName, Object value, MqlSchema schema) {
            this.name = name;
            this.originalName = originalName;
            this.value = value;
            this.schema = schema;
        }
    }

    private static class AvroRecordBuilder implements RecordDatumBuilder {

        private MqlInterpreterContext context;

        private AvroConfig avroConfig;

        private RecordMqlSchema recordMqlSchema;

        private Schema recordSchema;

        /**
         * Keeps the order in which names were first added, which becomes the field order of an
         * inferred schema; adding a name again replaces its value but keeps its place.
         */
        private Map<String, FieldValue> fields = new LinkedHashMap<>();

        public AvroRecordBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
            this.context = context;
            this.avroConfig = avroConfig;
            // Without a complete schema, one is derived from the added fields in build().
            this.recordSchema = getAvroSchema(mqlSchema, context);
            // A schema whose field properties were named under another Avro config (JsonToAvro
            // reads with one and builds with another) is built again under this one.
            if (recordSchema != null && mqlSchema.getFields().stream()
                    .anyMatch(field -> AvroSchemaUtils.getField(recordSchema, field.getName(), avroConfig) == null)) {
                this.recordSchema = AvroSchemaUtils.removeOptional(AvroSchemaUtils.toAvroSchema(mqlSchema, context));
            }
            // Left null without an Avro schema; build() then sets both from the inferred schema.
            if (recordSchema != null) {
                this.recordMqlSchema = mqlSchema;
            }
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            return addField(name, value, mqlSchemaField, false);
        }

        /**
         * The field is put under its MQL name; a renamed field keeps no original name.
         */
        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField, boolean newName) {
            if (!MissingDatum.isMissingDatum(value)) {
                // The declared field schema takes priority over the value's own schema.
                MqlSchema fieldSchema = mqlSchemaField != null ? mqlSchemaField.getSchema() : null;
                Object fieldValue = adaptValue(value.getValue(), value.getMqlSchema(), fieldSchema, context);
                // Missing values are left out, so the field keeps no value rather than null.
                if (!MissingDatum.isMissingValue(fieldValue)) {
                    String originalName = !newName && mqlSchemaField != null && mqlSchemaField.hasOriginalName()
                            ? mqlSchemaField.getOriginalName()
                            : null;
                    // The declared field schema is kept only when complete; otherwise the schema
                    // comes from the value, so that inference sees no unknown parts.
                    MqlSchema valueSchema = fieldSchema != null && !MqlSchemaUtils.hasUnknown(fieldSchema) ? fieldSchema
                            : getValueSchema(fieldValue, value.getMqlSchema(), context);
                    fields.put(name, new FieldValue(name, originalName, fieldValue, valueSchema));
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            return build(null);
        }

        @Override
        public MqlDatum build(MqlDatum parent) {
            // Inference runs only once. A later build() reuses that schema, so a field added after
            // the first build and absent from it makes build() throw.
            if (recordSchema == null) {
                RecordMqlSchema inferredSchema = new RecordMqlSchema();
                for (FieldValue field : fields.values()) {
                    MqlSchemaField schemaField = new MqlSchemaField(field.name, field.originalName);
                    schemaField.setSchema(field.schema);
                    inferredSchema.addField(schemaField);
                }
                recordSchema = AvroSchemaUtils.removeOptional(AvroSchemaUtils.toAvroSchema(inferredSchema, context));
                recordMqlSchema = inferredSchema;
            }
            GenericData.Record record = new GenericData.Record(recordSchema);
            for (FieldValue field : fields.values()) {
                // The lookup goes through the Avro config, the same way the constructor checked
                // the declared fields.
                Schema.Field avroField = AvroSchemaUtils.getField(recordSchema, field.name, avroConfig);
                if (avroField == null) {
                    throw new MqlDatumException(Messages.getMessage("MqlSchema.unknownRecordField", field.name));
                }
                // Put by position; schema fields that were never added keep the null that
                // GenericData.Record starts with.
                record.put(avroField.pos(), field.value);
            }
            return new SingleMqlDatum(context, parent, record, null, null, recordMqlSchema);
        }
    }

    private static class AvroArrayBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private ArrayMqlSchema arrayMqlSchema;

        private Schema arraySchema;

        /**
         * Null without a complete schema, so that items are adapted to their own schema.
         */
        private MqlSchema itemSchema;

        private List<Object> items = new ArrayList<>();

        /**
         * Equal schemas collapse into one entry, so repeated item types give a single alternative.
         */
        private Set<MqlSchema> itemSchemas = new HashSet<>();

        public AvroArrayBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            // A schema still holding unknown parts is ignored, so that build() infers a complete
            // one from the items.
            this.arraySchema = getAvroSchema(mqlSchema, context);
            if (arraySchema != null) {
                this.arrayMqlSchema = mqlSchema;
                this.itemSchema = mqlSchema.getItemSchema();
            }
        }

        private Object adaptItem(MqlDatum item) {
            Object value = adaptValue(item.getValue(), item.getMqlSchema(), itemSchema, context);
            // Schemas are collected only while inferring; padding nulls from setItem add none.
            if (arraySchema == null && !MissingDatum.isMissingValue(value)) {
                itemSchemas.add(getValueSchema(value, item.getMqlSchema(), context));
            }
            return value;
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                Object value = adaptItem(item);
                if (!MissingDatum.isMissingValue(value)) {
                    items.add(value);
                }
            }
            return this;
        }

        /**
         * Growing past the end pads the gap with nulls; an index inside the array replaces that
         * item, and a missing item leaves the slot removed.
         */
        @Override
        public ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
            // Example: with 2 items, index 4 adds nulls at 2 and 3 and then the item at 4, giving
            // 5 items. Index 2 appends. Index 1 replaces the second item, and a missing item there
            // shifts the later items down. A negative index throws from the list.
            int size = items.size();
            if (index > size) {
                IntStream.range(size, index).forEach(idx -> items.add(null));
            } else if (index < size) {
                items.remove(index);
            }
            if (!MissingDatum.isMissingDatum(item)) {
                items.add(index, adaptItem(item));
            }
            return this;
        }

        /**
         * Source items are adapted to the item schema when there is one (a decimal gets its
         * scale), and added as they are otherwise.
         */
        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum itemsDatum) {
            if (!(itemsDatum.getValue() instanceof List)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
            }
            List<?> sourceItems = (List<?>) itemsDatum.getValue();
            MqlSchema sourceSchema = itemsDatum.getMqlSchema();
            MqlSchema sourceItemSchema = sourceSchema != null && MqlSchemaUtils.isArray(sourceSchema)
                    ? sourceSchema.getItemSchema()
                    : null;
            for (Object item : sourceItems) {
                // While inferring, items are added without adaptation, and each one's schema feeds
                // the inference.
                if (arraySchema == null) {
                    items.add(item);
                    itemSchemas.add(getValueSchema(item, sourceItemSchema, context));
                } else {
                    Object value = adaptValue(item, sourceItemSchema, itemSchema, context);
                    if (!MissingDatum.isMissingValue(value)) {
                        items.add(value);
                    }
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // With no items, the merged item schema is the null schema.
            if (arraySchema == null) {
                ArrayMqlSchema inferredSchema = new ArrayMqlSchema();
                inferredSchema.setItemSchema(mergeSchemas(itemSchemas));
                arraySchema = AvroSchemaUtils.removeOptional(AvroSchemaUtils.toAvroSchema(inferredSchema, context));
                arrayMqlSchema = inferredSchema;
            }
            return new SingleMqlDatum(context, new GenericData.Array<>(arraySchema, items), arrayMqlSchema);
        }
    }

    private static class AvroMapBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private ArrayMqlSchema mapSchema;

        private MqlSchema valueSchema;

        private Set<MqlSchema> valueSchemaSet;

        private Map<String, Object> map = new LinkedHashMap<>();

        public AvroMapBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            // A complete schema fixes a single value schema; otherwise the value schemas seen are
            // collected and turned into a schema in build().
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                mapSchema = mqlSchema;
                valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            } else {
                valueSchemaSet = new HashSet<>();
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                addMapEntry(item);
            }
            return this;
        }

        /**
         * The entry is a record with "key" and "value" fields; a repeated key replaces the earlier
         * value.
         */
        protected void addMapEntry(MqlDatum mapEntry) {
            if (!(mapEntry.getValue() instanceof GenericRecord)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }
            GenericRecord mapEntryRecord = (GenericRecord) mapEntry.getValue();
            // The key and value fields are looked up by name in the entry's own Avro schema, not
            // through the Avro config.
            Schema.Field keyField = mapEntryRecord.getSchema().getField(MqlSchemaUtils.MAP_ENTRY_KEY);
            if (keyField == null) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField", MqlSchemaUtils.MAP_ENTRY_KEY));
            }
            Schema.Field valueField = mapEntryRecord.getSchema().getField(MqlSchemaUtils.MAP_ENTRY_VALUE);
            if (valueField == null) {
                throw new MqlDatumException(
                        Messages.getMessage("MqlDatum.mapEntryMissingField", MqlSchemaUtils.MAP_ENTRY_VALUE));
            }
            MqlSchema entryValueSchema = null;
            // Without a record MQL schema holding a "value" field, the value is adapted from its
            // own schema.
            MqlSchema entrySchema = MqlSchemaUtils.unref(mapEntry.getMqlSchema());
            if (entrySchema != null && MqlSchemaUtils.isRecord(entrySchema)) {
                MqlSchemaField entryValueField = ((RecordMqlSchema) entrySchema).getField(MqlSchemaUtils.MAP_ENTRY_VALUE);
                entryValueSchema = entryValueField != null ? entryValueField.getSchema() : null;
            }
            put(mapEntryRecord.get(keyField.pos()), mapEntryRecord.get(valueField.pos()), entryValueSchema);
        }

        private void put(Object key, Object value, MqlSchema entryValueSchema) {
            // Keys are always adapted to string, whatever the entry's key type.
            String adaptedKey = (String) context.adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
            Object adaptedValue;
            if (valueSchema != null) {
                // A fixed value schema is given, so no value schema is collected.
                adaptedValue = adaptValue(value, entryValueSchema, valueSchema, context);
            } else {
                adaptedValue = adaptValue(value, entryValueSchema, null, context);
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    valueSchemaSet.add(getValueSchema(adaptedValue, entryValueSchema, context));
                }
            }
            // Entries whose value adapts to missing are dropped.
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                // A repeated key replaces the earlier value but keeps its first place in the map.
                map.put(adaptedKey, adaptedValue);
            }
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!(items.getValue() instanceof Map)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", "MAP")); //$NON-NLS-1$
            }
            MqlSchema sourceSchema = MqlSchemaUtils.unref(items.getMqlSchema());
            MqlSchema sourceValueSchema = sourceSchema != null && MqlSchemaUtils.isMap(sourceSchema, true)
                    ? MqlSchemaUtils.getValueSchema(sourceSchema)
                    : null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) items.getValue()).entrySet()) {
                put(entry.getKey(), entry.getValue(), sourceValueSchema);
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // For an empty map, the value schema is the null schema.
            if (mapSchema == null) {
                // The value schema is a choice when several value schemas were seen.
                ArrayMqlSchema builtSchema = new ArrayMqlSchema();
                builtSchema.setItemSchema(MqlSchemaUtils.buildMapEntrySchema(mergeSchemas(valueSchemaSet)));
                builtSchema.setMapEntries(true);
                mapSchema = builtSchema;
            }
            return new SingleMqlDatum(context, map, mapSchema);
        }
    }

}
