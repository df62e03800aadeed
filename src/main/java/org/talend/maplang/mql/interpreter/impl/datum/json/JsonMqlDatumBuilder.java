/*
 * Builds interpreter datums whose values live in the JSON model: single values are adapted through
 * the context, and records, arrays and maps are assembled by the builders handed out here. Each
 * builder starts from an empty JsonRecord or JsonArray, adapts every added datum with
 * context.adaptFromMql and drops missing datums and values that adapt to missing. A schema given
 * up front is set on the container, except that array and map schemas with unknown parts are not
 * kept; when no schema is set, build() infers one, through populateSchema for records and arrays
 * and from the collected value schemas for maps. build() wraps the container that the earlier
 * calls filled.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilderMode;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

public class JsonMqlDatumBuilder implements MqlDatumBuilder {

    /**
     * Passed to the record and array builders, which hand it to the schema reader when they must
     * infer a schema.
     */
    private AvroConfig avroConfig;

    public JsonMqlDatumBuilder(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        // The value is adapted first and then tested, so a value that adapts to the missing marker
        // yields a MissingDatum; the schema is still derived from the original value and schema.
        Object adaptedValue = context.adaptFromMql(value, mqlSchema);
        return MissingDatum.isMissingValue(adaptedValue)
                ? new MissingDatum()
                : new SingleMqlDatum(context, adaptedValue, context.getMqlSchemaForAdapt(value, mqlSchema));
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new JsonRecordBuilder(mqlSchema, context, avroConfig);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // Only a schema flagged as a map selects the map builder; a null schema or a plain array
        // schema gets an array builder.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new JsonMapBuilder(mqlSchema, context);
        } else {
            return new JsonArrayBuilder(mqlSchema, context, avroConfig);
        }
    }

    @Override
    public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new JsonArrayBuilder(mqlSchema, context, avroConfig);
    }

    @Override
    public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new JsonMapBuilder(mqlSchema, context);
    }

    private static class JsonRecordBuilder implements RecordDatumBuilder {

        private MqlInterpreterContext context;

        private AvroConfig avroConfig;

        /**
         * The record being filled; it holds the schema given to the constructor, or none until
         * build infers one.
         */
        private JsonRecord record;

        public JsonRecordBuilder(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
            this.context = context;
            this.avroConfig = avroConfig;
            record = new JsonRecord();
            if (mqlSchema != null) {
                record.setMqlSchema(mqlSchema);
            }
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            return addField(name, value, mqlSchemaField, false);
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField, boolean newName) {
            // A missing datum adds no field, so the record lacks the key instead of holding a
            // null.
            if (!MissingDatum.isMissingDatum(value)) {
                String jsonFieldName = name;
                // With newName the caller's name is kept as given; otherwise an original name
                // stored on the schema field wins, and failing that an escaped DSL name is
                // unescaped.
                if (!newName) {
                    if (mqlSchemaField != null && mqlSchemaField.hasOriginalName()) {
                        jsonFieldName = mqlSchemaField.getOriginalName();
                    } else if (DslEscapeUtils.isEscaped(name)) {
                        jsonFieldName = DslEscapeUtils.unescape(name);
                    }
                }
                // The declared field schema, when present, takes precedence over the datum's own
                // schema for adaptation.
                MqlSchema finalFieldSchema =
                        (mqlSchemaField != null && mqlSchemaField.getSchema() != null) ? mqlSchemaField.getSchema()
                                : value.getMqlSchema();
                Object fieldValue = context.adaptFromMql(value.getValue(), finalFieldSchema);
                // A value that adapts to the missing marker is dropped as well, so the record
                // never gets that field.
                if (!MissingDatum.isMissingValue(fieldValue)) {
                    record.put(jsonFieldName, fieldValue);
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
            // A schema is inferred only when none was supplied to the constructor, since a given
            // schema was already set on the record.
            if (!record.hasMqlSchema()) {
                populateSchema(record, context, avroConfig);
            }
            // The parent datum is passed through; the no-argument build passes null.
            return new SingleMqlDatum(context, parent, record, null, null, record.getMqlSchema());
        }
    }


    private static class JsonArrayBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private AvroConfig avroConfig;

        private JsonArray array;

        public JsonArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
            this.context = context;
            this.avroConfig = avroConfig;
            array = new JsonArray();
            // A schema with unknown parts is not kept, so build infers one from the actual items
            // instead.
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                array.setMqlSchema(mqlSchema);
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                // Items are adapted under their own schema, and items that are missing or adapt to
                // missing are skipped.
                Object value = context.adaptFromMql(item.getValue(), item.getMqlSchema());
                if (!MissingDatum.isMissingValue(value)) {
                    array.add(value);
                }
            }
            return this;
        }

        @Override
        public ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
            // Trace with size 2: index 4 first pads positions 2 and 3 with the adaptation of null
            // under the item's schema, then inserts at 4; index 1 removes the old item and inserts
            // at 1, a replacement; index 2 simply appends.
            int size = array.size();
            // add missing items if index is after end of array
            if (index > size) {
                IntStream.range(size, index).forEach(idx -> array.add(context.adaptFromMql(null, item.getMqlSchema())));
            } else if (index < size) {
                array.remove(index);
            }
            // For a missing item nothing is inserted, so an index below the size removes the old
            // item and the array shrinks by one.
            if (!MissingDatum.isMissingDatum(item)) {
                Object value = context.adaptFromMql(item.getValue(), item.getMqlSchema());
                array.add(index, value);
            }
            return this;
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // The source must itself hold a JsonArray; its items are appended as they are, without
            // adaptation or missing checks.
            if (!( items.getValue() instanceof JsonArray )) {
                throw new MqlDatumException(Messages.getMessage("JsonMqlDatum.notAnArray"));
            }
            JsonArray jsonSourceArray = (JsonArray) items.getValue();
            array.addAll(jsonSourceArray);
            return this;
        }

        @Override
        public MqlDatum build() {
            if (!array.hasMqlSchema()) {
                populateSchema(array, context, avroConfig);
            }
            return new SingleMqlDatum(context, array, array.getMqlSchema());
        }
    }

    private static class JsonMapBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private JsonRecord map;

        /**
         * The constructor sets only one of valueSchema and valueSchemaSet: a fixed value schema
         * when the map schema is known, otherwise an empty set that collects each added value's
         * schema for build.
         */
        private MqlSchema valueSchema;

        private Set<MqlSchema> valueSchemaSet;

        public JsonMapBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            map = new JsonRecord();
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                // schema exists: must be a map
                map.setMqlSchema(mqlSchema);
                // get the value schema to check adaptation is possible
                valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            } else {
                valueSchemaSet = new HashSet<>();
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                addMapEntry(item.getValue());
            }
            return this;
        }

        protected void addMapEntry(Object mapEntry) {
            // Each item must be a record with key and value fields; the key is adapted to a
            // string, the value by getAdaptedValue, and a value that adapts to missing adds no
            // entry.
            if (!( mapEntry instanceof JsonRecord )) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }
            JsonRecord mapEntryRecord = (JsonRecord) mapEntry;
            if (!mapEntryRecord.hasField("key")) {
                throw new MqlDatumException(
                        Messages.getMessage("MqlDatum.mapEntryMissingField", "key".toLowerCase()));
            }
            Object key = mapEntryRecord.get("key");
            // The cast expects adaptation to STRING_SCHEMA to yield a String.
            String adaptedKey = (String) context.adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
            if (!mapEntryRecord.hasField("value")) {
                throw new MqlDatumException(
                        Messages.getMessage("MqlDatum.mapEntryMissingField", "value".toLowerCase()));
            }
            Object adaptedValue = getAdaptedValue(mapEntryRecord);
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                map.put(adaptedKey, adaptedValue);
            }
        }

        protected Object getAdaptedValue(JsonRecord mapEntry) {
            Object value = mapEntry.get("value");
            Object adaptedValue = null;
            if (valueSchema != null) {
                // if value schema is present then map has schema: adapt value from previously determined value schema
                adaptedValue = context.adaptFromMql(value, valueSchema);
            } else {
                // otherwise add new schema to schema set and adapt value according to specific schema
                MqlSchema valSchema = getValueSchema(mapEntry, value);
                // The schema is recorded before the missing check in addMapEntry, so a value that
                // then adapts to missing still contributes its schema.
                valueSchemaSet.add(valSchema);
                adaptedValue = context.adaptFromMql(value, valSchema);
            }
            return adaptedValue;
        }

        protected MqlSchema getValueSchema(JsonRecord mapEntry, Object value) {
            MqlSchema mapEntrySchema = mapEntry.getMqlSchema();
            if (mapEntrySchema != null) {
                // An entry record that carries a schema is taken to have a record schema with a
                // value field, whose schema is used.
                RecordMqlSchema mapEntryRecordSchema = (RecordMqlSchema) mapEntrySchema;
                return mapEntryRecordSchema.getField("value").getSchema();
            } else {
                return context.getMqlSchemaForValue(value);
            }
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!( items.getValue() instanceof JsonRecord )) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
            }
            JsonRecord jsonMap = (JsonRecord) items.getValue();
            // Each source field becomes a key/value entry record that goes through addMapEntry, so
            // its value is adapted again there and, without a fixed value schema, its schema is
            // offered to the set a second time; the set holds one copy of schemas that are equal.
            for (Map.Entry<String, Object> entry : jsonMap.fieldSet()) {
                JsonRecord mapEntry = new JsonRecord();
                String adaptedKey = (String) context.adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA);
                Object adaptedValue = null;
                if (valueSchema != null) {
                    adaptedValue = context.adaptFromMql(entry.getValue(), valueSchema);
                } else {
                    MqlSchema valSchema = context.getMqlSchemaForValue(entry.getValue());
                    valueSchemaSet.add(valSchema);
                    adaptedValue = context.adaptFromMql(entry.getValue(), valSchema);
                }
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    mapEntry.put("key", adaptedKey);
                    mapEntry.put("value", adaptedValue);
                    addMapEntry(mapEntry);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            if (!map.hasMqlSchema()) {
                // if valueSchema is null then the schema has not been set: we have to build it
                ArrayMqlSchema mapSchema = buildMapSchema(valueSchemaSet);
                map.setMqlSchema(mapSchema);
            }
            return new SingleMqlDatum(context, map, map.getMqlSchema());
        }

        /**
         * build a map schema from its value schema which can be a single schema or a
         * choice of schemas
         *
         * @param mapValueSchemaSet map values schemas
         *
         * @return a map MqlSchema
         */
        protected ArrayMqlSchema buildMapSchema(Set<MqlSchema> mapValueSchemaSet) {
            ArrayMqlSchema mapSchema = new ArrayMqlSchema();
            MqlSchema valueSchema = buildMapValueSchema(mapValueSchemaSet);
            // The map schema is an array whose item schema is the entry record built around the
            // value schema, marked as holding map entries.
            RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
            mapSchema.setItemSchema(mapEntrySchema);
            mapSchema.setMapEntries(true);
            return mapSchema;
        }

        /**
         * build a map value schema from its value schemas which can be a single schema or a
         * choice of schemas
         *
         * @param mapValueSchemaSet map values schemas
         *
         * @return the map value MqlSchema
         */
        protected MqlSchema buildMapValueSchema(Set<MqlSchema> mapValueSchemaSet) {
            MqlSchema valueSchema = null;
            // Schemas are folded in HashSet iteration order, not insertion order: a set with one
            // schema returns it unchanged, and each further one is combined with the result so far
            // by convertToChoiceIfNeededAndAppend.
            for (MqlSchema valSchema : mapValueSchemaSet) {
                if (valueSchema == null) {
                    valueSchema = valSchema;
                } else {
                    valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, valSchema);
                }
            }
            return valueSchema;
        }
    }

    private static void populateSchema(AbstractJsonObject jsonValue, MqlInterpreterContext context,
            AvroConfig avroConfig) {
        // The reader walks the finished object to derive a schema from the values it actually
        // holds.
        JsonDatumReader reader = new JsonDatumReader(context, avroConfig);
        // Values built at run time may differ in type from one item to the next (as evalPath
        // gives): the full mode reads them as a choice, as a script's IF gets.
        reader.setMqlSchemaBuilderMode(MqlSchemaBuilderMode.FULL);
        try {
            reader.visitObject(jsonValue);
        } catch (JsonDatumException e) {
            // Reader failures are rethrown as MqlDatumException, keeping the cause.
            throw new MqlDatumException(e.getMessage(), e);
        }
        MqlSchema mqlSchema = reader.getReadDatumMqlSchema();
        // The configured schema builder is cast to one producing Avro schemas, to match the
        // Avro-based CustomSchemaBuilder below.
        SchemaBuilder<Schema> avroSchemaBuilder = (SchemaBuilder<Schema>) context.getSchemaConfig().getSchemaBuilder();
        CustomSchemaBuilder<Schema> customSchemaBuilder =
                new CustomSchemaBuilder<Schema>(context, avroSchemaBuilder, (SchemaCache) context);
        // The backing schema is built for the read schema before that schema is set on the value,
        // so the value only gets a schema once this step has run.
        customSchemaBuilder.buildSchema(mqlSchema);
        jsonValue.setMqlSchema(mqlSchema);
    }

}
