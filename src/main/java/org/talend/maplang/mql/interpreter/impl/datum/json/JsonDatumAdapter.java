/*
 * Maps the MQL interpreter's generic datum operations onto JSON data, where records and arrays are
 * JsonRecord and JsonArray objects (AbstractJsonObject subclasses) and every other value is a
 * plain Java primitive. Schema queries read the schema attached to a JSON object and derive one
 * from the value for primitives. Field reads resolve an MQL field name through the record schema
 * to the key stored in the JSON record, and they append each field's position to FastIndexes for
 * the base class's positional fast path. The two conversions, adaptToMql and adaptFromMql, wrap a
 * value in an ExprValue and pick the output type from the target schema type, resolving CHOICE
 * schemas to their best alternative. Failures either throw or are logged and become
 * MissingDatum.VALUE, depending on the strict flag. Maps are JsonRecords with a map schema and are
 * exposed as lists of key/value entry records.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.BaseDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * JSON implementation of {@link MqlDatumAdapter}.
 * 
 * This implementation generally uses the {@link ExprValue} class to interprete the datum values. This is done because
 * the {@link ExprValue} allows to retrieve the datum value to any of the supported data types.
 *
 */
public class JsonDatumAdapter extends BaseDatumAdapter {

    /**
     * The context is held by the base class; getContext() later supplies exception logging and the
     * expression value factory used by this adapter.
     */
    public JsonDatumAdapter(MqlInterpreterContext context) {
        super(context);
    }

    @Override
    protected ValueSchemaMatcher createValueSchemaMatcher() {
        // Returns a new JsonMatcher to serve as this adapter's ValueSchemaMatcher.
        return new JsonMatcher();
    }

    @Override
    public boolean hasSchema(Object value) {
        // Only JSON objects can report that they lack a schema; any other value, null included,
        // reports true.
        if (value instanceof AbstractJsonObject) {
            return ((AbstractJsonObject) value).hasMqlSchema();
        }
        return true;
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // For JSON objects the attached MqlSchema is asked for its schema of the requested class;
        // on the other path the cast to S is unchecked and schemaClass is not consulted.
        if (value instanceof AbstractJsonObject) {
            AbstractJsonObject jsonValue = (AbstractJsonObject) value;
            return jsonValue.getMqlSchema().getSchema(schemaClass);
        }
        return (S) AvroSchemaUtils.getSchema(value);
    }

    @Override
    public boolean hasMqlSchema(Object value) {
        // Unlike hasSchema, this tests the attached schema for null directly; non-JSON values
        // again report true.
        if (value instanceof AbstractJsonObject) {
            return ((AbstractJsonObject) value).getMqlSchema() != null;
        }
        return true;
    }

    @Override
    public MqlSchema getMqlSchema(Object value) {
        if (value instanceof AbstractJsonObject) {
            return ((AbstractJsonObject) value).getMqlSchema();
        }
        if (value instanceof BigInteger) {
            // A BigInteger is first narrowed by convert, so it gets the schema derived for the
            // narrower value: 5 is described as an int and 2^40 as a BigDecimal.
            return getMqlSchema(convert((BigInteger) value));
        }
        return MqlSchemaUtils.getMqlSchemaFromValue(value);
    }

    @Override
    public boolean isRecord(Object value) {
        if (value instanceof JsonRecord) {
            JsonRecord record = (JsonRecord) value;
            // A record without a schema counts as a record; with one, the unref'd schema must be a
            // record schema, so a JsonRecord carrying a map schema returns false here.
            return (!record.hasMqlSchema()) || MqlSchemaUtils.isRecord(unref(record.getMqlSchema()));
        }
        return false;
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        // A null record yields the untyped missing value and is not treated as an error.
        if (record == null) {
            return MissingDatum.VALUE;
        }
        if (record instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) record;
            MqlSchema mqlSchema = unref(jsonRecord.getMqlSchema());
            if (mqlSchema == null) {
                // without a schema, the field is read directly by name and no position is known
                if (fastIndexes != null) {
                    fastIndexes.setStopped(true);
                }
                if (jsonRecord.hasField(fieldName)) {
                    return jsonRecord.get(fieldName);
                }
                return getMissingValue(jsonRecord, fieldName);
            }
            // A record whose schema is a map is rejected by throwing, while other non-record
            // inputs get an error datum returned further down.
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
            }
            // Any schema that gets here and is not a map is assumed to be a RecordMqlSchema; the
            // cast is not checked.
            RecordMqlSchema recordMqlSchema = (RecordMqlSchema) mqlSchema;
            MqlSchemaField field = recordMqlSchema.getField(fieldName);
            if (field != null) {
                if (fastIndexes != null) {
                    // The field's schema position is appended to the caller's index path so that
                    // later reads can go by position instead of by name.
                    fastIndexes.appendIndex(field.getPosition());
                }
                String mqlFieldName = field.getName();
                String originalMqlFieldName;

                if (DslEscapeUtils.isEscaped(mqlFieldName)) {
                    originalMqlFieldName = DslEscapeUtils.unescape(mqlFieldName);
                    // stop the fast path on escaped field names because records are
                    // stored by original names instead of positions for JsonRecords
                    if (fastIndexes != null) {
                        fastIndexes.setStopped(true);
                    }
                } else {
                    originalMqlFieldName = mqlFieldName;
                }

                // The JSON key is resolved in order: a schema original name that differs wins,
                // otherwise the unescaped MQL name is used. For example, a field named firstName
                // whose original name is "first name" is looked up under "first name".
                String originalName = field.hasOriginalName() ? field.getOriginalName() : null;
                if (originalName == null || originalName.equals(originalMqlFieldName)) {
                    // keep the current field name
                } else {
                    originalMqlFieldName = originalName;
                }

                if (jsonRecord.hasField(originalMqlFieldName)) {
                    return jsonRecord.get(originalMqlFieldName);
                }
                // the field is not present in the record
                return getMissingValue(jsonRecord, originalMqlFieldName);
            }

            // the field is unknown in the record
            return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
        }
        // Any other non-null value gets an error datum returned as a value rather than thrown, so
        // the caller can carry on.
        return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
    }

    /**
     * When the record's schema declares the field, a missing value typed by that field's schema is
     * returned so later steps still know the expected type; otherwise the untyped
     * MissingDatum.VALUE is returned.
     */
    protected Object getMissingValue(JsonRecord jsonRecord, String fieldName) {
        if (jsonRecord.hasRecordSchema()) {
            RecordMqlSchema recordSchema = jsonRecord.getRecordMqlSchema();
            if (recordSchema.hasField(fieldName)) {
                MqlSchemaField field = recordSchema.getField(fieldName);
                return MissingDatum.newMissingValue(field.getSchema());
            }
        }
        return MissingDatum.VALUE;
    }

    @Override
    protected boolean isContainer(Object value) {
        // Only JSON records and arrays are containers; every other value is a leaf.
        return value instanceof AbstractJsonObject;
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // Positional counterpart of the name-based read, driven by indexes collected in
        // FastIndexes; the record is cast without a type check.
        JsonRecord jsonRecord = (JsonRecord) record;
        if (invalidFastIndex(fieldIndex, jsonRecord.getNbrOfFields())) {
            // avoid processing the fast path after an access problem
            return FastPath.ERROR;
        }

        // A present field returns its stored value, which may itself be null; an absent one gets a
        // missing value typed by the schema field at the same position.
        if (jsonRecord.hasField(fieldIndex)) {
            return jsonRecord.get(fieldIndex);
        }
        return getMissingValue(jsonRecord, fieldIndex);
    }

    /**
     * Works like the name-based version, but looks up the schema field by position; if no field
     * exists at that index, the untyped missing value is returned.
     */
    protected Object getMissingValue(JsonRecord jsonRecord, int index) {
        if (jsonRecord.hasRecordSchema()) {
            RecordMqlSchema recordSchema = jsonRecord.getRecordMqlSchema();
            MqlSchemaField field = recordSchema.getField(index);
            if (field != null) {
                return MissingDatum.newMissingValue(field.getSchema());
            }
        }
        return MissingDatum.VALUE;
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        JsonArray jsonArray = (JsonArray) array;
        // An out-of-range item index gives MissingDatum.VALUE here, while an out-of-range record
        // field index gives FastPath.ERROR and ends the fast path.
        if (invalidFastIndex(itemIndex, jsonArray.size())) {
            return MissingDatum.VALUE;
        }
        return jsonArray.get(itemIndex);
    }

    @Override
    public boolean isArray(Object value) {
        return value instanceof JsonArray;
    }

    @Override
    public boolean isEmptyArray(Object value) {
        // This method, getArraySize and getArrayAsList all go through getAsArray, so a non-array
        // argument throws MqlDatumException instead of returning a default.
        return getAsArray(value).isEmpty();
    }

    @Override
    public int getArraySize(Object value) {
        return getAsArray(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        return getAsArray(array).getItems();
    }

    @Override
    public boolean isMap(Object value) {
        // Only a JsonRecord whose unref'd schema passes the map test counts as a map; a
        // schema-less record always counts as a record.
        if (value instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) value;
            if (jsonRecord.hasMqlSchema()) {
                return MqlSchemaUtils.isMap(unref(jsonRecord.getMqlSchema()), false);
            }
        }
        // if there is no schema, we can't know if it is a map or a record
        // we chose to return false in this case
        return false;
    }

    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        // Each field of the map becomes a new entry record with "key" and "value" fields, tagged
        // with the map schema's item schema. For example, {"a":1,"b":2} gives
        // [{key:"a",value:1},{key:"b",value:2}] in fieldSet order. The cast relies on map schemas
        // being ArrayMqlSchema instances.
        if (isMap(map)) {
            JsonRecord jsonMap = (JsonRecord) map;
            ArrayMqlSchema mapSchema = (ArrayMqlSchema) unref(jsonMap.getMqlSchema());
            MqlSchema mapEntrySchema = mapSchema.getItemSchema();
            List<JsonRecord> mapEntries = new ArrayList<>();
            for (Map.Entry<String, Object> fieldEntry : jsonMap.fieldSet()) {
                JsonRecord mapEntry = new JsonRecord();
                String key = fieldEntry.getKey();
                Object value = fieldEntry.getValue();
                mapEntry.put("key", key);
                mapEntry.put("value", value);
                mapEntry.setMqlSchema(mapEntrySchema);
                mapEntries.add(mapEntry);
            }
            return mapEntries;
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
        }
    }

    /**
     * Entry records already get their schema from the map schema's item schema in
     * getMapEntriesAsList, so nothing extra is built.
     */
    @Override
    protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
        // nothing to do
    }

    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if (isMap(map)) {
            JsonRecord jsonMap = (JsonRecord) map;
            // The stored value is returned as is, with none of the missing-value mapping that
            // record field reads apply.
            return jsonMap.get(key);
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
        }
    }

    /**
     * Values that fit in a 32-bit int become an Integer; all others become a BigDecimal with scale
     * 0. For example, 2147483647 gives an Integer and 2147483648 gives a BigDecimal. A Long is
     * never produced.
     */
    protected Object convert(BigInteger bigInt) {
        try {
            int exactIntVal = bigInt.intValueExact();
            return exactIntVal; // use int
        } catch (ArithmeticException e) {
            // use BigDecimal
            return new BigDecimal(bigInt);
        }
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) throws MqlDatumException {

        Object valueToAdapt = value;

        // Null and missing values pass through unchanged, before any schema is consulted.
        if (valueToAdapt == null)
            return null;

        if (MissingDatum.isMissingValue(valueToAdapt))
            return valueToAdapt;

        if (valueToAdapt instanceof BigInteger) {
            // here we either use int or BigDecimal
            BigInteger bigInt = (BigInteger) valueToAdapt;
            // Narrowing happens before the schema check, so even schema-less BigIntegers leave as
            // an Integer or a BigDecimal.
            valueToAdapt = convert(bigInt);
        }

        MqlSchema mqlSchema = unref(targetMqlSchema);
        if ((mqlSchema == null) || (!isSupportedSchema(mqlSchema))) {
            // Without a usable target schema, no conversion is attempted and the (possibly
            // narrowed) value is returned.
            return valueToAdapt;
        }
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
            // Converter errors are rethrown in strict mode; otherwise they are logged and turned
            // into MissingDatum.VALUE, so a bad value does not stop the whole evaluation.
            return adaptToMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            if (strict) {
                throw e;
            } else {
                getContext().logException(e);
                return MissingDatum.VALUE;
            }
        } catch (RuntimeException e) {
            // Unexpected runtime failures from ExprValue conversions are wrapped in a conversion
            // error that names the original, un-narrowed value and the target type, and then
            // follow the same strict or lenient rule.
            DSLException ex = new MqlDatumException(
                    Messages.getMessage("MqlDatum.conversionError", String.valueOf(value), mqlSchema.getSchemaType()), e);
            if (strict) {
                throw ex;
            } else {
                getContext().logException(ex);
                return MissingDatum.VALUE;
            }
        }
    }

    protected BigDecimal adaptBigDecimalValueToSchema(BigDecimal decimalValue, MqlSchema mqlSchema) {
        // Rescaling applies only to decimal primitive schemas that define a scale; all other
        // schemas return the value unchanged.
        if ((mqlSchema instanceof PrimitiveMqlSchema) && ((PrimitiveMqlSchema) mqlSchema).isDecimal()
                && ((PrimitiveMqlSchema) mqlSchema).isScaleDefined()) {
            PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
            int scaleFromSchema = primitiveMqlSchema.getScale();
            if (scaleFromSchema > decimalValue.scale()) {
                // Raising the scale is exact: 1.5 with scale 3 becomes 1.500.
                return decimalValue.setScale(scaleFromSchema); // as-is, no rounding needed
            } else {
                // Lowering the scale rounds half down: 1.235 becomes 1.23 at scale 2, while 1.236
                // becomes 1.24. An equal scale leaves the value unchanged.
                return decimalValue.setScale(scaleFromSchema, RoundingMode.HALF_DOWN);
            }
        }
        return decimalValue;
    }

    /**
     * Each primitive schema type is mapped to the matching ExprValue accessor, so the result's
     * Java type follows the schema and not the input value.
     */
    protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case BYTES:
            return exprValue.bytesValue();
        case DATE:
            return exprValue.dateValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        case DECIMAL:
            return adaptBigDecimalValueToSchema(exprValue.bigDecimalValue(), mqlSchema);
        case DOUBLE:
            return exprValue.doubleValue();
        case FLOAT:
            return exprValue.floatValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;

            // For a CHOICE schema, a schema is derived from the value's expression type and the
            // closest alternative is chosen, and conversion then recurses with that alternative's
            // schema.
            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptToMqlWithSchema(exprValue, alternative.getSchema());
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
            // $FALL-THROUGH$
        case ENUM:
            // Enum values are converted to the expression type of the enum's symbol schema.
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
            return exprValue.getValue(symbolValueType);
        default:
            // Any schema type not listed, such as RECORD or ARRAY, raises an exception marked as
            // fatal.
            MqlDatumException e = new MqlDatumException(
                    Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
            e.setFatal();
            throw e;
        }
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {

        Object valueToAdapt = value;

        if (valueToAdapt == null)
            return null;

        if (MissingDatum.isMissingValue(valueToAdapt))
            return valueToAdapt;

        // if it is a json object, it already respects all the target properties
        if (valueToAdapt instanceof AbstractJsonObject) {
            // JSON objects are returned untouched; only primitives are converted on the way out of
            // MQL.
            return valueToAdapt;
        }

        if (valueToAdapt instanceof BigInteger) {
            if (targetMqlSchema == null) {
                return valueToAdapt;
            } else {
                // convert to long
                valueToAdapt = ((BigInteger) valueToAdapt).longValue();
            }
        }

        MqlSchema mqlSchema = unref(targetMqlSchema);
        if ((mqlSchema == null) || (!isSupportedSchema(mqlSchema))) {
            // without a supported schema, byte arrays are returned as strings
            if (valueToAdapt instanceof byte[]) {
                return newExprValue(valueToAdapt).stringValue();
            }
            return valueToAdapt;
        }
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
            // Failure handling mirrors adaptToMql: strict mode throws, and lenient mode logs the
            // error and returns MissingDatum.VALUE.
            return adaptFromMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            if (strict) {
                throw e;
            } else {
                getContext().logException(e);
                return MissingDatum.VALUE;
            }
        } catch (RuntimeException e) {
            DSLException ex = new MqlDatumException(
                    Messages.getMessage("MqlDatum.conversionError", value, mqlSchema.getSchemaType()), e);
            if (strict) {
                throw ex;
            } else {
                getContext().logException(ex);
                return MissingDatum.VALUE;
            }
        }
    }

    /**
     * This mirrors adaptToMqlWithSchema but has no BYTES case, so a BYTES target falls to the
     * fatal default, and enum values are written as strings.
     */
    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case DATE:
            return exprValue.dateValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        case DECIMAL:
            return adaptBigDecimalValueToSchema(exprValue.bigDecimalValue(), mqlSchema);
        case DOUBLE:
            return exprValue.doubleValue();
        case FLOAT:
            return exprValue.floatValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            // The cast assumes newExprValue produced an MqlExprValue; the value type is checked
            // before an alternative is chosen.
            checkUnsupportedMqlExprValueType((MqlExprValue) exprValue);

            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
            // $FALL-THROUGH$
        case ENUM:
            // ENUM breaks out to the final stringValue, so enum values always leave as strings
            // whatever their symbol schema is.
            break;
        default:
            MqlDatumException e = new MqlDatumException(
                    Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
            e.setFatal();
            throw e;
        }
        return exprValue.stringValue();
    }

    protected JsonArray getAsArray(Object value) {
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }
        // Anything that is not a JsonArray, null included, throws instead of being treated as
        // empty.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public boolean isPrimitive(Object value) {
        // Anything that is not a JSON object counts as primitive, including null.
        return !(value instanceof AbstractJsonObject);
    }

    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        // handle the easiest cases first
        if (value1 == value2) {
            // Identity covers the case where both values are null, so the next check only has to
            // reject a single null.
            return true;
        }
        if (((value1 == null) && (value2 != null)) || (value2 == null && (value1 != null))) {
            return false;
        }

        if (value1 instanceof JsonRecord) {
            if (!(value2 instanceof JsonRecord)) {
                return false;
            }
            return areRecordsEqual((JsonRecord) value1, schema1, (JsonRecord) value2, schema2);
        }
        if (value1 instanceof JsonArray) {
            if (!(value2 instanceof JsonArray)) {
                return false;
            }
            return areArraysEqual((JsonArray) value1, schema1, (JsonArray) value2, schema2);
        }

        // A primitive is never equal to a JSON container, whichever side the container is on.
        if ((value2 instanceof JsonRecord) || (value2 instanceof JsonArray)) {
            // not comparable
            return false;
        }

        return arePrimitivesEqual(value1, value2);
    }

    protected boolean areRecordsEqual(JsonRecord record1, MqlSchema schema1, JsonRecord record2, MqlSchema schema2) {
        // A record's own schema takes precedence over the schema passed in; the passed schema is
        // used only when the record has none.
        MqlSchema recordSchema1 = record1.hasMqlSchema() ? record1.getMqlSchema() : schema1;
        MqlSchema recordSchema2 = record2.hasMqlSchema() ? record2.getMqlSchema() : schema2;

        if (recordSchema1 != null && recordSchema2 != null) {
            // When both schemas are known, the two values must both be records or both be maps, so
            // a record is never equal to a map. If either schema is unknown, this check is
            // skipped.
            if ((!MqlSchemaUtils.isRecord(recordSchema1) || !MqlSchemaUtils.isRecord(recordSchema2))
                    && (!MqlSchemaUtils.isMap(recordSchema1, true) || !MqlSchemaUtils.isMap(recordSchema2, true))) {
                return false;
            }
        }
        if (record1.size() != record2.size()) {
            return false;
        }

        // Matching sizes together with every key of record1 being found in record2 means the key
        // sets are equal; field order is ignored, and values are compared without schemas.
        Set<String> keys1 = record1.keySet();
        for (String key1 : keys1) {
            if (!record2.hasField(key1)) {
                return false;
            }
            if (!areEqual(record1.get(key1), record2.get(key1))) {
                return false;
            }
        }

        return true;
    }

    protected boolean areArraysEqual(JsonArray array1, MqlSchema schema1, JsonArray array2, MqlSchema schema2) {
        if (array1.size() != array2.size()) {
            return false;
        }

        // Item schemas are used only when both passed schemas are arrays; the arrays' own attached
        // schemas are not consulted. Items are compared in order, so the same items in a different
        // order are not equal.
        if (schema1 != null && MqlSchemaUtils.isArray(schema1) && schema2 != null && MqlSchemaUtils.isArray(schema2)) {
            ArrayMqlSchema arraySchema1 = (ArrayMqlSchema) schema1;
            MqlSchema itemSchema1 = arraySchema1.getItemSchema();
            ArrayMqlSchema arraySchema2 = (ArrayMqlSchema) schema2;
            MqlSchema itemSchema2 = arraySchema2.getItemSchema();
            for (int i = 0; i < array1.size(); i++) {
                Object item1 = array1.get(i);
                Object item2 = array2.get(i);
                if (!areEqual(item1, itemSchema1, item2, itemSchema2)) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < array1.size(); i++) {
                Object item1 = array1.get(i);
                Object item2 = array2.get(i);
                if (!areEqual(item1, item2)) {
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean arePrimitivesEqual(Object value1, Object value2) {
        // compare 2 values by using the comparison operator of the expression language
        ExprValue v1 = getContext().getExprLangContext().getExprValueFactory().create(value1);
        ExprValue v2 = getContext().getExprLangContext().getExprValueFactory().create(value2);
        return v1.isEqualTo(v2);
    }

    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        JsonArray src = (JsonArray) array;
        final JsonArray dest;
        // In copy mode, the new array takes the source's schema and items, and the source is left
        // unchanged.
        if (createNewArray) {
            dest = new JsonArray();
            dest.setMqlSchema(src.getMqlSchema());
            dest.addAll(src);
        } else {
            dest = src;
        }

        // The source size is also the destination size, since the copy holds the same items. With
        // size 3, index 5 appends nulls at positions 3 and 4 and then inserts the item at 5,
        // giving size 6. Index 1 removes and reinserts, replacing the item, and index 3 simply
        // appends.
        int size = src.size();
        if (index > size) {
            IntStream.range(size, index).forEach(idx -> dest.add(null));
        } else if (index < size) {
            dest.remove(index);
        }

        dest.add(index, item);

        return dest;
    }

    @Override
    public Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        JsonRecord src = (JsonRecord) map;
        final JsonRecord dest;
        // In copy mode, a new record with the source's schema receives every source field before
        // the put, so the source map is left unchanged.
        if (createNewMap) {
            dest = new JsonRecord();
            dest.setMqlSchema(src.getMqlSchema());
            ((JsonRecord) map).fieldSet().forEach(field -> dest.put(field.getKey(), field.getValue()));
        } else {
            dest = src;
        }

        // put adds the key or overwrites its existing value; the map argument is cast without a
        // type check.
        dest.put(key, value);

        return dest;
    }

    @Override
    public boolean hasFields(Object record) {
        if (record instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) record;
            // Returns true when at least one field is present; unlike getRecordFieldValue, a
            // non-record argument throws instead of returning an error datum.
            return jsonRecord.size() > 0;
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
        }
    }

}
