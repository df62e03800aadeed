/*
 * Converts a record into an array of key/value entry records, one per present field.
 * getResultSchema and buildMap both go through buildMapSchema, so the schema-time result and the
 * runtime value share the same entry layout: a string key and one value schema merged from every
 * field schema. Evaluation goes only through extendedCall, which evaluates the single argument,
 * checks that it is a present record and delegates to buildMap, while call always throws. A
 * non-record or missing argument gives null at runtime, whereas an unsupported argument schema
 * fails at schema time.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * MQL function to transform a record into an array of map entries.<br/>
 * The function takes as unique parameter a record. <br/>
 * Each key/value entry in this record correspond to an item in the map represented by a record that has a 'key' and a
 * 'value' field. The 'key' is the key of the initial record (the field name) and the value is the value of this field.
 * 
 */
public class ToMap extends AbstractDsqlFunction {

    public static final String NAME = "toMap"; //$NON-NLS-1$

    /**
     * Constructor with predefined values for name and params: record
     */
    public ToMap() {
        super(NAME, 1, "record"); //$NON-NLS-1
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no argument schema the result is the map schema of a record without fields, whose
        // entry value schema is therefore the string schema.
        if (argSchemas.length == 0) {
            // Return the map schema of an empty record
            return buildMapSchema(new RecordMqlSchema());
        }
        MqlSchema argSchema = unref(argSchemas[0]);
        if (MqlSchemaUtils.isRecord(argSchema)) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) argSchema;
            return buildMapSchema(recordSchema);
        } else if (MqlSchemaUtils.isChoice(argSchema)) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) argSchema;
            List<MqlSchemaAlternative> alternatives = choiceSchema.getAlternatives();
            RecordMqlSchema recordSchema = null;
            // For a choice, only the first record alternative shapes the result and later
            // alternatives are ignored, e.g. a choice of string and record {a:int} yields a map
            // whose values have the int schema.
            for (MqlSchemaAlternative alternative : alternatives) {
                if (MqlSchemaUtils.isRecord(alternative.getSchema())) {
                    recordSchema = (RecordMqlSchema) alternative.getSchema();
                    break;
                }
            }
            if (recordSchema != null) {
                return buildMapSchema(recordSchema);
            }
        }
        // Unsupported argument
        throw new QueryLangFunctionException(Messages.getMessage("ToMapFunction.unsupportedArgument")); //$NON-NLS-1$
    }

    /**
     * Builds an array schema whose items are key/value entry records and flags it as holding map
     * entries rather than plain items.
     */
    protected ArrayMqlSchema buildMapSchema(RecordMqlSchema recordSchema) {
        ArrayMqlSchema mapSchema = new ArrayMqlSchema();
        MqlSchema valueSchema = buildMapValueSchema(recordSchema);
        RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
        mapSchema.setItemSchema(mapEntrySchema);
        mapSchema.setMapEntries(true);
        return mapSchema;
    }

    protected MqlSchema buildMapValueSchema(RecordMqlSchema recordSchema) {
        MqlSchema valueSchema = null;
        List<MqlSchemaField> fields = recordSchema.getFields();
        // A record with no fields has no schema to merge, so the string schema is used for values.
        if (fields.isEmpty()) {
            return MqlSchemaConstants.STRING_SCHEMA;
        }
        // Field schemas are folded in field order: the first field's schema starts the accumulator
        // and each later one is appended through convertToChoiceIfNeededAndAppend, so fields a:int
        // and b:string give one value schema covering both.
        for (MqlSchemaField field : fields) {
            // Merge the schema of all fields with a choice
            MqlSchema fieldSchema = field.getSchema();
            if (valueSchema == null) {
                valueSchema = fieldSchema;
            } else {
                valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, fieldSchema);
            }
        }
        return valueSchema;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // Returns true for any arguments, marking this function as one evaluated through
        // extendedCall rather than call.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Without an argument an empty map is built from a field-less record schema, matching what
        // getResultSchema returns for zero arguments.
        if (argNodes.length == 0) {
            ArrayMqlSchema mapSchema = buildMapSchema(new RecordMqlSchema());
            MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
            MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder = datumBuilder.getMapDatumBuilder(mapSchema, context);
            return mapDatumBuilder.build().getValue();
        }

        // Eval the argument
        ELNode argNode = argNodes[0];
        ExprValue exprValue = (ExprValue) argNode.accept(evalVisitor);
        // Only an MQL value that is present and is a record is converted; any other evaluated
        // value gives null.
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            if (!mqlExprValue.isMissing() && mqlExprValue.isRecord()) {
                Object record = mqlExprValue.getValue();
                return buildMap(context, record);
            }
        }

        return null;
    }

    protected Object buildMap(MqlInterpreterContext context, Object record) {
        // The schema comes from the runtime value itself rather than from the argument node, so
        // the entries follow the actual record.
        MqlSchema schema = context.getMqlSchemaForValue(record);
        if (schema instanceof RecordMqlSchema) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
            ArrayMqlSchema mapSchema = buildMapSchema(recordSchema);
            RecordMqlSchema mapEntrySchema = (RecordMqlSchema) mapSchema.getItemSchema();
            // Every entry uses this one merged value schema, whatever the schema of its own field.
            MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapEntrySchema);
            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
            MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
            MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder = datumBuilder.getMapDatumBuilder(mapSchema, context);
            for (MqlSchemaField field : recordSchema.getFields()) {
                String fieldName = field.getName();
                Object fieldValue = null;
                try {
                    // A field declared in the schema but absent from the value raises an unknown
                    // path error, which is mapped to missing so the field is skipped below.
                    fieldValue = datumAdapter.getRecordFieldValue(record, fieldName, null);
                } catch (MqlUnknownPathException e) {
                    fieldValue = MissingDatum.VALUE;
                }
                // Missing and error fields produce no entry, so the result can be shorter than the
                // field list; e.g. {name:"a", age: missing} gives a single entry with key "name"
                // and value "a".
                if (!MissingDatum.isMissingValue(fieldValue) && (!ErrorDatum.isErrorValue(fieldValue))) {
                    MqlDatumBuilder.RecordDatumBuilder mapEntryBuilder =
                            datumBuilder.getRecordDatumBuilder(mapEntrySchema, context);
                    // Each key datum gets its own copy of the string schema.
                    MqlDatum keyDatum =
                            datumBuilder.newSingleDatum(fieldName, MqlSchemaConstants.STRING_SCHEMA.copy(), context);
                    mapEntryBuilder.addField("key", keyDatum, new MqlSchemaField("key")); //$NON-NLS-1$//$NON-NLS-2$
                    MqlDatum valueDatum = datumBuilder.newSingleDatum(fieldValue, valueSchema, context);
                    mapEntryBuilder.addField("value", valueDatum, new MqlSchemaField("value")); //$NON-NLS-1$ //$NON-NLS-2$
                    MqlDatum mapEntryDatum = mapEntryBuilder.build();
                    mapDatumBuilder.addItem(mapEntryDatum);
                }
            }
            return mapDatumBuilder.build().getValue();
        }
        // A value whose schema is not a record schema gives null, like a non-record argument in
        // extendedCall.
        return null;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct calls with already evaluated arguments are rejected, with the function name in
        // the message.
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName())); //$NON-NLS-1$
    }

}
