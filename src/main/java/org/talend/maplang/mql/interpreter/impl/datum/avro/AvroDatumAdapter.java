package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.BaseDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Avro implementation of {@link org.talend.maplang.mql.interpreter.datum.DatumAdapter}, over Avro
 * generic data: records are GenericRecords, arrays are Lists (GenericArrays), maps are Maps with
 * Utf8 or String keys.
 * <p>
 * Values are held in their Avro form: strings may be Utf8, decimals are ByteBuffers, dates and
 * times are ints (days, milliseconds of the day), date-times are longs (milliseconds since the
 * epoch) and enum values are GenericEnumSymbols. adaptToMql turns them into their MQL form
 * (String, BigDecimal, LocalDate, LocalTime, OffsetDateTime in UTC), and adaptFromMql does the
 * reverse. A value that is already in the target form is kept.
 * </p>
 */
public class AvroDatumAdapter extends BaseDatumAdapter {

    private AvroConfig avroConfig;

    public AvroDatumAdapter(MqlInterpreterContext context, AvroConfig avroConfig) {
        super(context);
        this.avroConfig = avroConfig;
    }

    @Override
    protected ValueSchemaMatcher createValueSchemaMatcher() {
        return new AvroMatcher();
    }

    @Override
    public boolean hasSchema(Object value) {
        // Every value is taken to have a schema, without its type being checked.
        return true;
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // schemaClass is not checked against the returned schema; the cast is unchecked.
        return (S) AvroSchemaUtils.getSchema(value);
    }

    @Override
    public boolean hasMqlSchema(Object value) {
        return true;
    }

    /**
     * Avro containers give the MQL form of their own schema (through the context schema cache).
     * Plain lists and maps give a schema merged from their items or values, and other values the
     * schema of their MQL form.
     */
    @Override
    public MqlSchema getMqlSchema(Object value) {
        if (value instanceof GenericContainer) {
            Schema schema = ((GenericContainer) value).getSchema();
            return AvroSchemaUtils.toMqlSchema(getContext(), schema, avroConfig,
                    (SchemaCache<Schema>) getContext().getSchemaCache());
        }
        if (value instanceof List) {
            ArrayMqlSchema arraySchema = new ArrayMqlSchema();
            // A plain list gets an array schema over its merged item schemas; an empty list gets
            // null items.
            arraySchema.setItemSchema(getMergedMqlSchema((List<?>) value));
            return arraySchema;
        }
        if (value instanceof Map) {
            // A map is described as an array of key/value entry records, flagged as map entries.
            ArrayMqlSchema mapSchema = new ArrayMqlSchema();
            mapSchema.setItemSchema(MqlSchemaUtils.buildMapEntrySchema(getMergedMqlSchema(((Map<?, ?>) value).values())));
            mapSchema.setMapEntries(true);
            return mapSchema;
        }
        // With no MQL schema only Utf8 and enum symbols are converted. A ByteBuffer is therefore
        // typed as bytes even when it holds a decimal, and an int holding a date is typed as an
        // integer.
        return MqlSchemaUtils.getMqlSchemaFromValue(toMqlValue(value, null));
    }

    /**
     * Different schemas give a choice; no value gives the null schema.
     */
    private MqlSchema getMergedMqlSchema(Iterable<?> values) {
        Set<MqlSchema> schemas = new HashSet<>();
        MqlSchema mergedSchema = null;
        for (Object value : values) {
            MqlSchema schema = getMqlSchema(value);
            // Set.add rejects a schema already seen, so each distinct schema joins the choice only
            // once. This depends on MqlSchema equality.
            if (schemas.add(schema)) {
                mergedSchema = mergedSchema == null ? schema
                        : MqlSchemaUtils.convertToChoiceIfNeededAndAppend(mergedSchema, schema);
            }
        }
        // A copy is returned, so the shared constant is never handed to callers.
        return mergedSchema != null ? mergedSchema : MqlSchemaConstants.NULL_SCHEMA.copy();
    }

    /**
     * A value in its MQL form (a decimal, a date, bytes) is matched in its Avro form.
     */
    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
        return super.resolveChoice(choiceMqlSchema, toAvroValue(value));
    }

    /**
     * Avro holds decimals, dates, times and date-times in their base types, which match them only
     * weakly (see AvroMatcher); a union has one branch per Avro type, so a weak match is enough.
     */
    @Override
    protected boolean checkExactMatch(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex) {
        switch (unref(choiceMqlSchema.getAlternative(alternativeIndex).getSchema()).getSchemaType()) {
        case DECIMAL:
        case DATE:
        case TIME:
        case DATETIME:
            return false;
        default:
            return super.checkExactMatch(choiceMqlSchema, alternativeIndex);
        }
    }

    @Override
    public boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    /**
     * The field is looked up by MQL name in the record's own schema (Avro name, DSQL name or
     * original name, see {@link AvroSchemaUtils#getField}). Its position is the fast index.
     */
    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        if (record == null) {
            // A null record reads as missing rather than as an error.
            return MissingDatum.VALUE;
        }
        if (record instanceof GenericRecord) {
            GenericRecord avroRecord = (GenericRecord) record;
            Schema.Field field = AvroSchemaUtils.getField(avroRecord.getSchema(), fieldName, avroConfig);
            if (field != null) {
                // An index is recorded only when the field is found; an unknown field adds none.
                if (fastIndexes != null) {
                    fastIndexes.appendIndex(field.pos());
                }
                return avroRecord.get(field.pos());
            }
            // the field is unknown in the record
            return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
        }
        return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        GenericRecord avroRecord = (GenericRecord) record;
        // An out-of-range index returns FastPath.ERROR so the caller abandons the fast path.
        if (invalidFastIndex(fieldIndex, avroRecord.getSchema().getFields().size())) {
            return FastPath.ERROR;
        }
        return avroRecord.get(fieldIndex);
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        List<?> list = (List<?>) array;
        // Out-of-range array indexes read as missing, not as errors.
        if (invalidFastIndex(itemIndex, list.size())) {
            return MissingDatum.VALUE;
        }
        return list.get(itemIndex);
    }

    @Override
    public boolean isArray(Object value) {
        // Any List counts as an array, not only a GenericArray.
        return value instanceof List;
    }

    @Override
    public boolean isEmptyArray(Object value) {
        return getAsList(value).isEmpty();
    }

    @Override
    public int getArraySize(Object value) {
        return getAsList(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        return getAsList(array);
    }

    protected List<?> getAsList(Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public boolean isMap(Object value) {
        // Any Map counts, whatever its key type.
        return value instanceof Map;
    }

    /**
     * The entry records get an Avro schema derived from the map values; see getMapEntries for the
     * one of the MQL schema.
     */
    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        if (!isMap(map)) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
        }
        Schema mapSchema = AvroSchemaUtils.getSchema(map);
        // When no Avro schema is found for the map, the entry values are typed with the null
        // schema.
        Schema valueSchema = mapSchema != null ? mapSchema.getValueType() : AvroSchemaUtils.NULL_SCHEMA;
        return getMapEntriesAsList((Map<?, ?>) map, buildMapEntrySchema(valueSchema));
    }

    protected List<GenericRecord> getMapEntriesAsList(Map<?, ?> map, Schema mapEntrySchema) {
        List<GenericRecord> mapEntries = new ArrayList<>();
        // Each map key becomes a key/value entry record.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            GenericRecord mapEntry = new GenericData.Record(mapEntrySchema);
            // Keys are stored as Strings whatever type the map uses, matching the string key field
            // of the entry schema.
            mapEntry.put(MqlSchemaUtils.MAP_ENTRY_KEY, entry.getKey().toString());
            mapEntry.put(MqlSchemaUtils.MAP_ENTRY_VALUE, entry.getValue());
            mapEntries.add(mapEntry);
        }
        return mapEntries;
    }

    private static Schema buildMapEntrySchema(Schema valueSchema) {
        return SchemaBuilder.builder().record(MqlSchemaUtils.MAP_ENTRY).fields() //
                .name(MqlSchemaUtils.MAP_ENTRY_KEY).type(AvroSchemaUtils.STRING_SCHEMA).noDefault() //
                .name(MqlSchemaUtils.MAP_ENTRY_VALUE).type(valueSchema).noDefault() //
                .endRecord();
    }

    /**
     * The entries schema is settled first, so that the entry records get the Avro schema of the
     * MQL entry schema.
     */
    @Override
    public Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema) {
        if (!isMap(map)) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
        }
        finalizeMapEntriesSchema(mapEntriesSchema);
        // Asked of the context again: a schema it answers from its cache is not attached to the MQL one.
        Schema entriesSchema = AvroSchemaUtils.toAvroSchema(mapEntriesSchema, getContext());
        // The element type may be an optional union, while the entry records need the bare record
        // schema.
        Schema entrySchema = AvroSchemaUtils.removeOptional(entriesSchema.getElementType());
        MqlDatumBuilder datumBuilder = getContext().getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = datumBuilder.getArrayDatumBuilder(mapEntriesSchema,
                getContext());
        // The entry records get the entry schema derived from the MQL entries schema, not one
        // built from the map values.
        for (GenericRecord mapEntry : getMapEntriesAsList((Map<?, ?>) map, entrySchema)) {
            MqlDatum item = datumBuilder.newSingleDatum(mapEntry, mapEntriesSchema.getItemSchema(), getContext());
            arrayDatumBuilder.addItem(item);
        }
        // The value held by the built array datum is returned, not the datum itself.
        return arrayDatumBuilder.build().getValue();
    }

    /**
     * Builds the Avro schema of the entries array (and of its entry records) from the MQL one.
     */
    @Override
    protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
        AvroSchemaUtils.toAvroSchema(mapEntriesSchema, getContext());
    }

    /**
     * The key is looked up as a String, then as a Utf8. An absent key gives null.
     */
    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if (isMap(map)) {
            Map<?, ?> avroMap = (Map<?, ?>) map;
            // containsKey is used rather than get, so a String key mapped to null gives null
            // without a Utf8 lookup.
            if (avroMap.containsKey(key)) {
                return avroMap.get(key);
            }
            return avroMap.get(new Utf8(key));
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
        }
    }

    /**
     * Gives the MQL form of a value held in its Avro form: Utf8 and enum symbols give Strings,
     * ByteBuffers give BigDecimals under a decimal schema and byte arrays otherwise, and ints and
     * longs under date, time and date-time schemas give LocalDate, LocalTime and OffsetDateTime
     * (UTC). Any other value is returned as is.
     */
    protected Object toMqlValue(Object value, MqlSchema mqlSchema) {
        if (value instanceof Utf8 || value instanceof GenericEnumSymbol) {
            return value.toString();
        }
        MqlSchema.SchemaType type = mqlSchema != null ? mqlSchema.getSchemaType() : null;
        if (value instanceof ByteBuffer) {
            // duplicate() gives an independent position over the same bytes, so reading them here
            // leaves the held buffer readable again from where it was.
            ByteBuffer bytes = ((ByteBuffer) value).duplicate();
            if (type == MqlSchema.SchemaType.DECIMAL) {
                return bytesToDecimal(bytes, mqlSchema);
            }
            byte[] array = new byte[bytes.remaining()];
            bytes.get(array);
            return array;
        }
        if (value instanceof Integer && type == MqlSchema.SchemaType.DATE) {
            // The int is a count of days since the epoch; negative counts give earlier dates.
            return LocalDate.ofEpochDay((Integer) value);
        }
        if (value instanceof Integer && type == MqlSchema.SchemaType.TIME) {
            // Avro time-millis holds milliseconds of the day. The multiplication is done in long
            // because the nanoseconds overflow an int past about two seconds: 3_600_000 ms (01:00)
            // gives 3_600_000_000_000 ns.
            return LocalTime.ofNanoOfDay((Integer) value * 1_000_000L);
        }
        if (value instanceof Long && type == MqlSchema.SchemaType.DATETIME) {
            // The result is always at offset UTC, whatever offset the written date-time had.
            return OffsetDateTime.ofInstant(Instant.ofEpochMilli((Long) value), ZoneOffset.UTC);
        }
        return value;
    }

    /**
     * The scale comes from the Avro decimal schema attached to the MQL schema, else from the MQL
     * schema, else it is 0.
     */
    protected BigDecimal bytesToDecimal(ByteBuffer bytes, MqlSchema mqlSchema) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema != null && AvroSchemaUtils.isDecimal(AvroSchemaUtils.removeOptional(schema))) {
            return AvroUtils.bytesToDecimal(bytes, AvroSchemaUtils.removeOptional(schema));
        }
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        PrimitiveMqlSchema decimalSchema = (PrimitiveMqlSchema) mqlSchema;
        // BigInteger reads the bytes as a big-endian two's-complement unscaled value. For example
        // {0x04, 0xD2} is 1234, which gives 12.34 with scale 2 and 1234 with no scale.
        return new BigDecimal(new BigInteger(array), decimalSchema.isScaleDefined() ? decimalSchema.getScale() : 0);
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) throws MqlDatumException {

        if (value == null)
            return null;

        if (MissingDatum.isMissingValue(value))
            return value;

        MqlSchema mqlSchema = unref(targetMqlSchema);
        // Under a choice, the alternative the Avro value matches decides how it is read.
        if (mqlSchema != null && mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            // An invalid index leaves mqlSchema as the choice itself.
            int altIndex = resolveChoice(choiceMqlSchema, value);
            if (choiceMqlSchema.isValidAlternativeIndex(altIndex)) {
                mqlSchema = unref(choiceMqlSchema.getAlternative(altIndex).getSchema());
            }
        }
        // A map gives its values in the MQL form of its value schema.
        if (value instanceof Map && mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            // Map values are adapted one by one; entries that become missing are dropped (see
            // adaptMapValues).
            return adaptMapValues((Map<?, ?>) value, v -> adaptToMql(v, valueSchema, strict));
        }
        // This runs before the supported-schema check, so values held in Avro form are converted
        // even when they are then returned without further adaptation.
        Object valueToAdapt = toMqlValue(value, mqlSchema);

        // With no schema, or one this adapter does not convert (records, arrays), the value
        // passes through apart from the conversion above.
        if ((mqlSchema == null) || (!isSupportedSchema(mqlSchema))) {
            return valueToAdapt;
        }
        // In non-strict mode conversion failures are logged and give MissingDatum instead of an
        // exception.
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
            return adaptToMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            if (strict) {
                throw e;
            } else {
                getContext().logException(e);
                return MissingDatum.VALUE;
            }
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped, with the original value and the target type in
            // the message.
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
        if ((mqlSchema instanceof PrimitiveMqlSchema) && ((PrimitiveMqlSchema) mqlSchema).isDecimal()
                && ((PrimitiveMqlSchema) mqlSchema).isScaleDefined()) {
            int scaleFromSchema = ((PrimitiveMqlSchema) mqlSchema).getScale();
            // A larger schema scale only appends zeros; a smaller or equal one rounds half-down.
            if (scaleFromSchema > decimalValue.scale()) {
                // No rounding mode is needed here because the result is exact: 1.5 to scale 3
                // gives 1.500.
                return decimalValue.setScale(scaleFromSchema);
            } else {
                // Under scale 1, 1.25 gives 1.2 and 1.26 gives 1.3. With an equal scale the value
                // is unchanged.
                return decimalValue.setScale(scaleFromSchema, RoundingMode.HALF_DOWN);
            }
        }
        return decimalValue;
    }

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
            MqlSchema valueSchema = MqlSchemaUtils.get(exprValue.getType());
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptToMqlWithSchema(exprValue, unref(alternative.getSchema()));
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
            // $FALL-THROUGH$
        case ENUM:
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
            return exprValue.getValue(symbolValueType);
        default:
            MqlDatumException e = new MqlDatumException(
                    Messages.getMessage("MqlDatum.conversionError", exprValue.getValue(), mqlSchema.getSchemaType()));
            // A schema type with no conversion here is marked fatal.
            e.setFatal();
            throw e;
        }
    }

    /**
     * Whether the value is already in the Avro form of the schema type, in which case adaptFromMql
     * keeps it.
     */
    protected boolean isAvroForm(Object value, MqlSchema.SchemaType type) {
        switch (type) {
        case DECIMAL:
        case BYTES:
            return value instanceof ByteBuffer;
        case DATE:
        case TIME:
            return value instanceof Integer;
        case DATETIME:
            return value instanceof Long;
        case ENUM:
            return value instanceof GenericEnumSymbol;
        default:
            return false;
        }
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {

        Object valueToAdapt = value;

        if (valueToAdapt == null)
            return null;

        if (MissingDatum.isMissingValue(valueToAdapt))
            return valueToAdapt;

        // An Avro record or array built under another Avro schema (a sub-query in an expression, an
        // input path) is built again under the target one, and a map gets its values adapted to a
        // complete target map schema; other containers and maps are kept.
        if (valueToAdapt instanceof GenericRecord || valueToAdapt instanceof GenericArray) {
            return adaptContainerFromMql((GenericContainer) valueToAdapt, unref(targetMqlSchema), strict);
        }
        MqlSchema mqlSchema = unref(targetMqlSchema);
        // A map schema with unknown parts cannot drive the adaptation, so such a map falls through
        // to the next check and is kept.
        if (valueToAdapt instanceof Map && mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)
                && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
            MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            return adaptMapValues((Map<?, ?>) valueToAdapt, v -> adaptFromMql(v, valueSchema, strict));
        }
        // Plain lists, and maps not handled above, are kept as they are with their items
        // unadapted.
        if (valueToAdapt instanceof List || valueToAdapt instanceof Map) {
            return valueToAdapt;
        }

        if ((mqlSchema == null) || (!isSupportedSchema(mqlSchema))) {
            // With no usable schema, the Avro form is chosen from the Java type alone (see
            // toAvroValue).
            return toAvroValue(valueToAdapt);
        }
        // A value already in Avro form is kept unconverted; for example an Integer under a DATE
        // schema is taken as the day count, and a ByteBuffer under DECIMAL keeps its encoded
        // scale.
        if (isAvroForm(valueToAdapt, mqlSchema.getSchemaType())) {
            return valueToAdapt;
        }
        // The expression value is built from a plain String rather than from the Avro text or
        // symbol type.
        if (valueToAdapt instanceof Utf8 || valueToAdapt instanceof GenericEnumSymbol) {
            valueToAdapt = valueToAdapt.toString();
        }
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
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
     * Each item or field is read in the MQL form of its own schema, then adapted to the target
     * item or field schema. The container is kept when the target is not a complete array or
     * record schema, or has the container's own Avro schema.
     */
    protected Object adaptContainerFromMql(GenericContainer value, MqlSchema mqlSchema, boolean strict) {
        boolean array = value instanceof GenericArray;
        if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)
                || !(array ? MqlSchemaUtils.isArrayNotMap(mqlSchema) : MqlSchemaUtils.isRecord(mqlSchema))) {
            return value;
        }
        Schema schema = mqlSchema.getSchema(Schema.class);
        // The Avro schema attached to the MQL schema is used when there is one, else one is
        // derived. An optional union is unwrapped so the new container gets the bare schema.
        schema = AvroSchemaUtils.removeOptional(schema != null ? schema : AvroSchemaUtils.toAvroSchema(mqlSchema, getContext()));
        if (schema.equals(value.getSchema())) {
            return value;
        }
        // The source container's own MQL schema tells how each item or field is read into MQL
        // form. For example, an int under a date schema becomes a LocalDate before it is adapted
        // to the target.
        MqlSchema valueSchema = getMqlSchema(value);
        if (array) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                // Each item goes from Avro form under the source schema, to MQL form, to Avro form
                // under the target item schema.
                items.add(adaptFromMql(adaptToMql(item, valueSchema.getItemSchema(), strict), mqlSchema.getItemSchema(), strict));
            }
            return new GenericData.Array<>(schema, items);
        }
        GenericRecord record = (GenericRecord) value;
        GenericData.Record adaptedRecord = new GenericData.Record(schema);
        for (MqlSchemaField field : mqlSchema.getFields()) {
            Schema.Field valueField = AvroSchemaUtils.getField(record.getSchema(), field.getName(), avroConfig);
            // Target fields absent from the source record are left unset in the new record, and
            // source fields absent from the target are dropped.
            if (valueField != null) {
                Object fieldValue = adaptToMql(record.get(valueField.pos()), valueSchema.getField(field.getName()).getSchema(), strict);
                // The position is looked up again in the target schema, since it can differ from
                // the field's position in the source record.
                adaptedRecord.put(AvroSchemaUtils.getField(schema, field.getName(), avroConfig).pos(),
                        adaptFromMql(fieldValue, field.getSchema(), strict));
            }
        }
        return adaptedRecord;
    }

    /**
     * A new map with String keys; a value adapted to missing leaves its entry out.
     */
    protected Map<String, Object> adaptMapValues(Map<?, ?> map, UnaryOperator<Object> adapter) {
        Map<String, Object> adaptedMap = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = adapter.apply(entry.getValue());
            if (!MissingDatum.isMissingValue(value)) {
                // Keys become Strings, so a Utf8 key and a String key of the same text end up as
                // one entry, and the one met later wins.
                adaptedMap.put(entry.getKey().toString(), value);
            }
        }
        return adaptedMap;
    }

    /**
     * Without a schema, MQL values that Avro holds in another form are converted from their own
     * type: byte arrays and decimals (unscaled) to ByteBuffers, dates and times to ints, date-times
     * to longs.
     */
    protected Object toAvroValue(Object value) {
        if (value instanceof byte[]) {
            return ByteBuffer.wrap((byte[]) value);
        }
        if (value instanceof BigDecimal) {
            // Only the unscaled value is kept, so 12.34 gives the bytes of 1234. Whoever reads it
            // needs the scale from elsewhere.
            return ByteBuffer.wrap(((BigDecimal) value).unscaledValue().toByteArray());
        }
        if (value instanceof LocalDate) {
            return (int) ((LocalDate) value).toEpochDay();
        }
        if (value instanceof LocalTime) {
            // This truncates to whole milliseconds, so 00:00:01.0009 gives 1000. The largest
            // result, 86_399_999, fits an int.
            return (int) (((LocalTime) value).toNanoOfDay() / 1_000_000L);
        }
        if (value instanceof OffsetDateTime) {
            // Only the instant is kept and the offset is lost. adaptToMql reads the long back as a
            // UTC date-time.
            return ((OffsetDateTime) value).toInstant().toEpochMilli();
        }
        return value;
    }

    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case BYTES:
            // The bytes are wrapped, not copied.
            return ByteBuffer.wrap(exprValue.bytesValue());
        case DATE:
            // This is a day count since the epoch, the form Avro holds dates in.
            return (int) exprValue.dateValue().toEpochDay();
        case DATETIME:
            // These are milliseconds since the epoch; the offset of the date-time is not kept.
            return exprValue.dateTimeValue().toInstant().toEpochMilli();
        case DECIMAL:
            // The value is first set to the MQL scale (half-down), then encoded at the Avro scale
            // (half-up) in decimalToBytes.
            return decimalToBytes(adaptBigDecimalValueToSchema(exprValue.bigDecimalValue(), mqlSchema), mqlSchema);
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
            // Sub-millisecond precision is dropped, as in toAvroValue.
            return (int) (LocalTime.from(exprValue.timeAsTemporalValue()).toNanoOfDay() / 1_000_000L);
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            checkUnsupportedMqlExprValueType((MqlExprValue) exprValue);

            MqlSchema valueSchema = MqlSchemaUtils.get(exprValue.getType());
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptFromMqlWithSchema(exprValue, unref(alternative.getSchema()));
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
            // $FALL-THROUGH$
        case ENUM:
            // An enum value is a symbol of the Avro enum schema when there is one.
            Schema enumSchema = mqlSchema.getSchema(Schema.class);
            // The enum schema may sit inside an optional union, and the symbol is built on the
            // bare enum schema.
            if (enumSchema != null && AvroSchemaUtils.removeOptional(enumSchema).getType() == Schema.Type.ENUM) {
                return new GenericData.EnumSymbol(AvroSchemaUtils.removeOptional(enumSchema), exprValue.stringValue());
            }
            // Without an Avro enum schema the symbol stays a String.
            return exprValue.stringValue();
        default:
            MqlDatumException e = new MqlDatumException(
                    Messages.getMessage("MqlDatum.conversionError", exprValue.getValue(), mqlSchema.getSchemaType()));
            e.setFatal();
            throw e;
        }
    }

    /**
     * Encoded with the Avro decimal schema attached to the MQL schema when there is one, else with
     * the scale the value already has. A decimal schema without scale has scale 0, as Avro reads
     * it, so the value is rounded to it.
     */
    protected ByteBuffer decimalToBytes(BigDecimal decimal, MqlSchema mqlSchema) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema != null && AvroSchemaUtils.isDecimal(AvroSchemaUtils.removeOptional(schema))) {
            Schema decimalSchema = AvroSchemaUtils.removeOptional(schema);
            int scale = AvroSchemaUtils.getDecimalScale(decimalSchema);
            // Rounded half-up to the Avro scale, so the bytes carry the scale a reader of that
            // schema applies. Under scale 1, 1.25 gives 1.3 and 1.2 stays 1.2.
            return AvroUtils.decimalToBytes(decimal.setScale(scale, RoundingMode.HALF_UP), decimalSchema);
        }
        // Only the unscaled value is written, so the scale is lost: 12.34 and 1.234 both give the
        // bytes of 1234.
        return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
    }

    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        // handle the easiest cases first
        if (value1 == value2) {
            return true;
        }
        // Exactly one null makes the values unequal; both null was caught by the identity check.
        if (value1 == null || value2 == null) {
            return false;
        }

        if (value1 instanceof GenericRecord) {
            if (!(value2 instanceof GenericRecord)) {
                return false;
            }
            return areRecordsEqual((GenericRecord) value1, (GenericRecord) value2);
        }
        if (value1 instanceof List) {
            if (!(value2 instanceof List)) {
                return false;
            }
            return areArraysEqual((List<?>) value1, schema1, (List<?>) value2, schema2);
        }
        if (value1 instanceof Map) {
            if (!(value2 instanceof Map)) {
                return false;
            }
            return areMapsEqual((Map<?, ?>) value1, (Map<?, ?>) value2);
        }

        // A container never equals a primitive.
        if ((value2 instanceof GenericRecord) || (value2 instanceof List) || (value2 instanceof Map)) {
            return false;
        }

        // Both sides are first brought to MQL form under their own schemas, so a ByteBuffer
        // decimal can equal a BigDecimal and an int date can equal a LocalDate.
        return arePrimitivesEqual(toMqlValue(value1, unref(schema1)), toMqlValue(value2, unref(schema2)));
    }

    /**
     * Records are equal when they have the same field names with equal values, whatever their
     * schemas. Nested values are compared without MQL schemas.
     */
    protected boolean areRecordsEqual(GenericRecord record1, GenericRecord record2) {
        List<Schema.Field> fields1 = record1.getSchema().getFields();
        // An equal count, plus every name of record1 being found in record2, means the two name
        // sets are equal.
        if (fields1.size() != record2.getSchema().getFields().size()) {
            return false;
        }
        for (Schema.Field field1 : fields1) {
            Schema.Field field2 = record2.getSchema().getField(field1.name());
            if (field2 == null) {
                return false;
            }
            if (!areEqual(record1.get(field1.pos()), record2.get(field2.pos()))) {
                return false;
            }
        }
        return true;
    }

    protected boolean areArraysEqual(List<?> array1, MqlSchema schema1, List<?> array2, MqlSchema schema2) {
        if (array1.size() != array2.size()) {
            return false;
        }
        // Item schemas are passed down only when both sides have array schemas.
        MqlSchema itemSchema1 = null;
        MqlSchema itemSchema2 = null;
        if (schema1 != null && MqlSchemaUtils.isArray(schema1) && schema2 != null && MqlSchemaUtils.isArray(schema2)) {
            itemSchema1 = ((ArrayMqlSchema) schema1).getItemSchema();
            itemSchema2 = ((ArrayMqlSchema) schema2).getItemSchema();
        }
        for (int i = 0; i < array1.size(); i++) {
            if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys are compared as strings, so Utf8 and String keys match.
     */
    protected boolean areMapsEqual(Map<?, ?> map1, Map<?, ?> map2) {
        if (map1.size() != map2.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry1 : map1.entrySet()) {
            String key = entry1.getKey().toString();
            // The key must be present, not only map to null, because an absent key and a null
            // value both give null from getMapValue.
            if (!map2.containsKey(key) && !map2.containsKey(new Utf8(key))) {
                return false;
            }
            // Values are compared without MQL schemas.
            if (!areEqual(entry1.getValue(), getMapValue(map2, key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equality follows the expression language, so values of different Java types may compare
     * equal.
     */
    protected boolean arePrimitivesEqual(Object value1, Object value2) {
        ExprValue v1 = getContext().getExprLangContext().getExprValueFactory().create(value1);
        ExprValue v2 = getContext().getExprLangContext().getExprValueFactory().create(value2);
        return v1.isEqualTo(v2);
    }

    /**
     * With createNewArray the source is left untouched and the copy keeps the source schema.
     * Growing past the end pads the gap with nulls; an index inside the array replaces that slot.
     */
    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        List<Object> src = (List<Object>) array;
        final List<Object> dest;
        if (createNewArray) {
            // A GenericData.Array copy keeps the Avro schema; any other list is copied into an
            // ArrayList.
            dest = src instanceof GenericArray ? new GenericData.Array<>(((GenericArray<?>) src).getSchema(), src)
                    : new ArrayList<>(src);
        } else {
            dest = src;
        }

        int size = src.size();
        // Size 2, index 4: nulls go to 2 and 3 and the item to 4, giving size 5. Index 1: the old
        // item 1 is removed and the new one inserted in its place. Index 2, equal to the size,
        // appends the item.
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
        Map<Object, Object> src = (Map<Object, Object>) map;
        // The copy is a LinkedHashMap, which keeps the source entry order.
        final Map<Object, Object> dest = createNewMap ? new LinkedHashMap<>(src) : src;
        // A Utf8 key of the same text is replaced rather than kept next to the new String key.
        dest.remove(new Utf8(key));
        dest.put(key, value);
        return dest;
    }

    @Override
    public boolean hasFields(Object record) {
        if (record instanceof GenericRecord) {
            // This is decided by the schema alone, so a record whose field values are all null
            // still has fields.
            return !((GenericRecord) record).getSchema().getFields().isEmpty();
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
        }
    }

}
