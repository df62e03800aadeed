/*
 * Validates a parsed JSON tree against an MQL schema and wraps the result as a datum. Each
 * checkJsonDatum overload builds a JSONParser from a string, reader or stream and hands it to
 * parse. parse runs the parser, and visitObject then walks the tree recursively, sending records,
 * maps, arrays and primitives to check methods that set the matched schema on each JsonRecord and
 * JsonArray. For a choice schema, the alternatives are tried in order, and a thrown
 * JsonDatumException means "no match, try the next". An instance counter tracks how deeply such
 * trials are nested, and convert passes that state to the context when adapting primitive values.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.json.parser.JSONParser;
import org.talend.maplang.mql.interpreter.impl.json.parser.ParseException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Checks json contents against an mql schema.
 */
public class JsonDatumChecker {

    /**
     * Used by the stream overload that takes no encoding argument.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private MqlInterpreterContext context;

    private MqlSchema inputMqlSchema;

    /**
     * Nesting depth of choice-alternative trials. Every increment is paired with a decrement in a
     * finally block, so the count returns to its prior value even when a trial throws. A choice
     * checked inside an alternative of another choice raises it to 2.
     */
    private int choiceAlternativeCheckCounter = 0;

    /**
     * Creates a checker.
     * 
     * @param context mql interpreter context
     * @param inputMqlSchema mql input schema
     */
    public JsonDatumChecker(MqlInterpreterContext context, MqlSchema inputMqlSchema) {
        this.context = context;
        this.inputMqlSchema = inputMqlSchema;
    }

    private boolean isChoiceAlternativeCheckInProgress() {
        // Any depth above zero counts as a trial in progress; this flag is what convert hands to
        // adaptToMql.
        return (this.choiceAlternativeCheckCounter > 0);
    }

    private void enterChoiceAlternativeCheck() {
        this.choiceAlternativeCheckCounter++;
    }

    private void exitChoiceAlternativeCheck() {
        this.choiceAlternativeCheckCounter--;
    }

    /**
     * Checks a json string.
     * 
     * @param name optional name
     * @param json json string
     * @return MqlDatum resulting from expanding json string
     */
    public MqlDatum checkJsonDatum(String name, String json) {
        JSONParser parser = new JSONParser(json);
        return parse(name, parser);
    }

    /**
     * Checks json contents from a Reader.
     * 
     * @param name optional name
     * @param reader json contents
     * @return MqlDatum resulting from expanding contents
     */
    public MqlDatum checkJsonDatum(String name, Reader reader) {
        JSONParser parser = new JSONParser(reader);
        return parse(name, parser);
    }

    /**
     * Checks json contents from an InputStream.
     * 
     * @param name optional name
     * @param inputStream contents from an InputStream.
     * @return MqlDatum resulting from expanding contents
     */
    public MqlDatum checkJsonDatum(String name, InputStream inputStream) {
        // Delegates with UTF-8 as the character encoding.
        return checkJsonDatum(name, inputStream, DEFAULT_ENCODING);
    }

    /**
     * Checks json contents from an InputStream and an encoding.
     * 
     * @param name optional name
     * @param inputStream contents from an InputStream.
     * @param encoding character encoding
     * @return MqlDatum resulting from expanding contents
     */
    public MqlDatum checkJsonDatum(String name, InputStream inputStream, String encoding) {
        try {
            JSONParser parser = new JSONParser(inputStream, encoding);
            return parse(name, parser);
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers of every overload
            // see only runtime exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper method for checking a JSONParser contents.
     * 
     * @param name optional name.
     * @param parser json parser
     * @return MqlDatum resulting from expanding json contents
     */
    protected MqlDatum parse(String name, JSONParser parser) {
        try {
            // Set before parse() so that it applies to every number the parser reads.
            parser.setCompatibleDslIntegers(true);

            Object object = parser.parse();
            // The root has no enclosing field, so the optional-null shortcut in visitObject never
            // applies to it; a null root goes on to visitPrimitive.
            visitObject(object, this.inputMqlSchema, null);

            // The datum wraps the same object tree that the visit has just stamped with schemas.
            return new SingleMqlDatum(this.context, null, object, null, name, this.inputMqlSchema);
        } catch (ParseException e) {
            // Only parser errors are translated here; a JsonDatumException raised while visiting
            // propagates unchanged.
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e); //$NON-NLS-1$
        }
    }

    /**
     * Visit an object against its schema.
     * 
     * @param object Object to verify
     * @param mqlSchema Schema to verify against
     * @param field if object is a record field value, it is the field.
     */
    protected void visitObject(Object object, MqlSchema mqlSchema, MqlSchemaField field) {
        // Null is skipped only as the value of an optional record field. A null array item, a null
        // map value or a null mandatory field still reaches visitPrimitive and convert.
        if (object == null && field != null && field.isOptional()) {
            return; // nothing to do, since resulting datum will not have this field declared
        }

        // Expanding references here lets the dispatch below, and the casts in the visit methods,
        // see the concrete schema type.
        MqlSchema schema = unref(mqlSchema, true);
        if (object instanceof JsonRecord) {
            // Choice is tested first, so a JSON object checked against a choice can match either
            // its record alternatives or its map alternatives.
            if (MqlSchemaUtils.isChoice(schema)) {
                visitRecordAgainstChoice((JsonRecord) object, (ChoiceMqlSchema) schema);
            } else if (MqlSchemaUtils.isMap(schema, true)) {
                visitMap((JsonRecord) object, (ArrayMqlSchema) schema);
            } else {
                visitRecord((JsonRecord) object, schema);
            }
        } else if (object instanceof JsonArray) {
            visitArray((JsonArray) object, schema);
        } else {
            visitPrimitive(object, schema);
        }
    }

    /**
     * Record alternatives win as soon as one matches, while matching map alternatives only serve
     * as a fallback. For example, with alternatives [map M, record A] and an object that fits
     * both, M is checked and remembered, then A matches, and checkRecord leaves A as the record's
     * schema.
     */
    protected void visitRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        MqlSchema altMapSchema = null;
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                final MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (altSchema.getSchemaType() == SchemaType.RECORD) {
                    RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                    try {
                        // Passing true makes a missing mandatory field reject this alternative
                        // instead of letting it be accepted.
                        checkRecord(record, recordAltSchema, true);
                        return;
                    } catch (JsonDatumException e) {
                        continue; // does not match record alternative, try next
                    }
                } else if (MqlSchemaUtils.isMap(altSchema, true)) {
                    // check all possible map candidates
                    ArrayMqlSchema mapSchema = (ArrayMqlSchema) altSchema;
                    try {
                        // On success checkMap already sets this map schema on the record; a later
                        // record match or the fallback below overwrites it.
                        checkMap(record, mapSchema);
                    } catch (JsonDatumException e) {
                        continue; // does not match map alternative, try next
                    }
                    // Only the first matching map alternative is remembered, even if later ones
                    // also match.
                    if (altMapSchema == null) {
                        // save first possible map candidate for later assignation if no
                        // other record candidate was possible
                        altMapSchema = altSchema;
                    }
                }
            }
        } finally {
            // The finally block runs before both the fallback assignment and the final throw, so
            // these happen outside the trial count.
            exitChoiceAlternativeCheck();
        }
        if (altMapSchema != null) {
            // The schema has to be reassigned because a later matching map alternative would have
            // left its own schema on the record. With maps M1 and M2 both matching, the record
            // ends with M1.
            record.setMqlSchema(altMapSchema);
            return;
        }
        // Reached when no alternative matched, including a choice whose only alternatives are
        // null.
        throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.RECORD));
    }

    protected void visitMap(JsonRecord record, ArrayMqlSchema mapSchema) {
        checkMap(record, mapSchema);
    }

    protected void checkMap(JsonRecord record, ArrayMqlSchema mapSchema) {
        // Every value is checked against the same value schema; the keys themselves are not
        // checked.
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapSchema);

        for (Map.Entry<String, Object> entry : record.fieldSet()) {
            final Object value = entry.getValue();
            visitObject(value, valueSchema, null);
        }

        // Set only after all values pass, since a failing value throws before this line.
        record.setMqlSchema(mapSchema);
    }

    protected void visitRecord(JsonRecord record, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        switch (type) {
        case RECORD:
            RecordMqlSchema recordSchema = (RecordMqlSchema) mqlSchema;
            // Passing false means missing mandatory fields are tolerated on this path; only
            // unknown fields and the field values are checked.
            checkRecord(record, recordSchema, false);
            break;
        case CHOICE:
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            checkRecordAgainstChoice(record, choiceSchema);
            break;
        default:
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", type, SchemaType.RECORD));
        }
    }

    /**
     * Unlike visitRecordAgainstChoice, this method considers only record alternatives and has no
     * map fallback.
     */
    protected void checkRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                final MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (altSchema.getSchemaType() != SchemaType.RECORD) {
                    continue;
                }
                RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                try {
                    checkRecord(record, recordAltSchema, true);
                    return;
                } catch (JsonDatumException e) {
                    // keep checking
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }
        throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.RECORD));
    }

    /**
     * When checkMandatoryFields is set, a first pass rejects the record if a non-optional field is
     * absent. The second pass then rejects any undeclared key and visits every value against its
     * field's schema.
     */
    protected void checkRecord(JsonRecord record, RecordMqlSchema recordSchema, boolean checkMandatoryFields) {
        if (checkMandatoryFields) {
            // verify record contains mandatory fields need by the checked record schema
            List<MqlSchemaField> fields = recordSchema.getFields();
            for (MqlSchemaField fieldSchema : fields) {
                final String fieldname = fieldSchema.getName();
                // The bare exception carries no message, because a caller that tries choice
                // alternatives catches it and moves on to the next alternative.
                if (!fieldSchema.isOptional() && !record.hasValue(fieldname)) {
                    // throwing an exception, to compare the record with next alternative
                    throw new JsonDatumException();
                }
            }
        }
        for (Map.Entry<String, Object> entry : record.fieldSet()) {
            final String fieldName = entry.getKey();
            // Unknown keys are rejected whatever the value of checkMandatoryFields.
            if (!recordSchema.hasField(fieldName)) {
                throw new JsonDatumException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
            MqlSchemaField field = recordSchema.getField(fieldName);
            // The field is passed along so that a null value of an optional field is accepted in
            // visitObject.
            visitObject(entry.getValue(), field.getSchema(), field);
        }
        record.setMqlSchema(recordSchema);
    }

    protected void visitArray(JsonArray array, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) mqlSchema;
            checkArray(array, arraySchema);
        } else if (mqlSchema == this.inputMqlSchema) {
            ArrayMqlSchema arrayRootSchema = new ArrayMqlSchema();
            arrayRootSchema.setItemSchema(mqlSchema);
            visitArray(array, arrayRootSchema);
        } else if (type == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            checkArrayAgainstChoice(array, choiceSchema);
        } else {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", type, SchemaType.ARRAY));
        }
    }

    protected void checkArray(JsonArray array, ArrayMqlSchema arraySchema) {
        // The item schema is not unreferenced here because visitObject does so for each item.
        MqlSchema itemSchema = arraySchema.getItemSchema();
        for (int i = 0; i < array.size(); i++) {
            visitObject(array.getItem(i), itemSchema, null);
        }
        // Set only after all items pass.
        array.setMqlSchema(arraySchema);
    }

    /**
     * Only array alternatives are tried. The catch covers any RuntimeException, so a runtime
     * failure during a trial, including one raised by conversion, moves on to the next
     * alternative.
     */
    protected void checkArrayAgainstChoice(JsonArray array, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                final MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (altSchema.getSchemaType() != SchemaType.ARRAY) {
                    continue;
                }
                ArrayMqlSchema arrayAltSchema = (ArrayMqlSchema) altSchema;
                try {
                    checkArray(array, arrayAltSchema);
                    return;
                } catch (RuntimeException e) {
                    // keep checking
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }
        throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.ARRAY));
    }

    protected Object visitPrimitive(Object value, MqlSchema mqlSchema) {
        // visitObject ignores the returned value, so this call matters only through what convert
        // throws or changes.
        Object convertedValue = convert(value, mqlSchema);
        return convertedValue;
    }

    @SuppressWarnings("unchecked")
    protected SchemaType getPrimitiveType(Object value) {
        // Asks the datum adapter for an Avro schema of the value, then maps that schema to a
        // SchemaType through the content provider. The unchecked cast assumes the provider works
        // with Avro schemas.
        final org.apache.avro.Schema valueSchema = this.context.getDatumConfig().getDatumAdapter()
                .getSchema(value, org.apache.avro.Schema.class);

        SchemaContentProvider<org.apache.avro.Schema> schemaContentProvider = (SchemaContentProvider<org.apache.avro.Schema>) this.context
                .getSchemaConfig().getSchemaContentProvider();

        return schemaContentProvider.getPrimitiveType(valueSchema);
    }

    protected void checkPrimitive(SchemaType valueType, MqlSchema schema) {
        if (!arePrimitiveTypeCompatible(valueType, schema.getSchemaType())) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", schema.getSchemaType(), valueType));
        }
    }

    protected boolean arePrimitiveTypeCompatible(SchemaType schemaType, SchemaType refSchemaType) {
        // Any numeric value type matches any numeric schema type, so an integer value passes a
        // floating-point schema; all other types must be equal.
        return (schemaType.isNumeric() && refSchemaType.isNumeric()) || schemaType == refSchemaType;
    }

    protected Object convert(Object value, MqlSchema mqlSchema) throws MqlDatumException {
        // The third argument tells the context whether a choice-alternative trial is running.
        return this.context.adaptToMql(value, mqlSchema, isChoiceAlternativeCheckInProgress());
    }

    protected MqlSchema unref(MqlSchema mqlSchema) {
        // Resolves references without expansion.
        return unref(mqlSchema, false);
    }

    protected MqlSchema unref(MqlSchema mqlSchema, boolean expand) {
        return MqlSchemaUtils.unref(mqlSchema, expand);
    }

}
