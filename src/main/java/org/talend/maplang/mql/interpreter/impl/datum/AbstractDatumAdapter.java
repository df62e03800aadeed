/*
 * Provides base behavior for datum adapters. It decides which MQL schemas count as supported,
 * turns a map into an array value of entries through the datum builder of the context, and walks
 * nested records and arrays by a sequence of numeric fast indexes. Subclasses supply how a map is
 * listed as entries, how a custom entries schema is built, and how a record field or array item is
 * read by index. The base versions of the by-index readers throw. Adaptation errors list the types
 * of every alternative of a choice schema.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractDatumAdapter implements DatumAdapter {

    private MqlInterpreterContext context;

    protected AbstractDatumAdapter(MqlInterpreterContext context) {
        this.context = context;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    /**
     * Primitives, enums and choices whose alternatives are all supported return true; any other
     * schema type, such as records, arrays or maps, returns false.
     */
    protected boolean isSupportedSchema(MqlSchema mqlSchema) {
        MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();

        return schemaType.isPrimitive()
                || schemaType.isEnum()
                || (schemaType.isChoice() && isSupportedChoiceMqlSchema((ChoiceMqlSchema) mqlSchema));
    }

    /**
     * Recurses through isSupportedSchema, so nested choices are checked all the way down; a choice
     * with no types counts as supported.
     */
    protected boolean isSupportedChoiceMqlSchema(ChoiceMqlSchema choiceMqlSchema) {

        for (MqlSchema altSchema : choiceMqlSchema.getChoiceTypes()) {
            if (!isSupportedSchema(altSchema)) {
                return false;
            }
        }
        return true;
    }

    protected abstract List<?> getMapEntriesAsList(Object map) throws MqlDatumException;

    /**
     * A custom schema is built only when the entries schema carries no Avro Schema, so an existing
     * one is kept.
     */
    protected void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema) {
        Schema schema = mapEntriesSchema.getSchema(Schema.class);
        if (schema == null) {
            buildMapEntriesCustomSchema(mapEntriesSchema);
        }
    }

    protected abstract void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema);

    @Override
    public Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema) {
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        // Entries are listed before the schema is finalized, then each entry becomes a single
        // datum typed by the item schema and is added in map order; the built array datum is
        // unwrapped to its raw value, and an empty map gives an empty array.
        List<?> mapEntries = getMapEntriesAsList(map);
        finalizeMapEntriesSchema(mapEntriesSchema);
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = datumBuilder.getArrayDatumBuilder(mapEntriesSchema,
                context);
        for (Object mapEntry : mapEntries) {
            MqlDatum item = datumBuilder.newSingleDatum(mapEntry, mapEntriesSchema.getItemSchema(), context);
            arrayDatumBuilder.addItem(item);
        }
        return arrayDatumBuilder.build().getValue();
    }

    protected ExprValue newExprValue(Object value) {
        return context.getMqlExprValueFactory().create(value);
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) throws MqlDatumException {
        // Name-based field access is not supported at this level; subclasses that need it override
        // this method.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(Object datum, FastIndexes fastIndexes) {
        // A null datum yields MissingDatum.VALUE before any index is read.
        if (datum == null) {
            return MissingDatum.VALUE;
        }
        return getValue(datum, 0, fastIndexes);
    }

    /**
     * Reads one level per index, e.g. indexes [2, 0] on a record whose field 2 is an array: field
     * 2 is a container and not the last level, so item 0 is read at the next level and returned.
     * If field 2 were a plain value, the walk would stop short of the last index and return
     * FastPath.ERROR. A container reached at the last index is returned whole.
     */
    protected Object getValue(Object datum, int index, FastIndexes fastIndexes) {
        int fastIndex = fastIndexes.getIndex(index);
        Object value = getValue(datum, fastIndex);
        if (isContainer(value)) {
            if (index < fastIndexes.getSize() - 1) {
                // Not yet at leaf
                value = getValue(value, index + 1, fastIndexes);
            }
        } else {
            if (index < fastIndexes.getSize() - 1) {
                // Problem, we have not yet reached the last index
                return FastPath.ERROR;
            }
        }
        return value;
    }

    protected boolean isContainer(Object value) {
        return isRecord(value) || isArray(value) || isMap(value);
    }

    /**
     * Maps cannot be addressed by a numeric index, so they give FastPath.ERROR; a value that is
     * not a container is returned unchanged whatever the index.
     */
    protected Object getValue(Object datum, int fastIndex) {
        if (isRecord(datum)) {
            return getRecordFieldValue(datum, fastIndex);
        }
        if (isArray(datum)) {
            return getArrayItem(datum, fastIndex);
        }
        if (isMap(datum)) {
            return FastPath.ERROR;
        }
        return datum;
    }

    /**
     * True when the index lies outside the range 0 to size minus one, e.g. index 3 with size 3, or
     * index -1.
     */
    protected boolean invalidFastIndex(int index, int size) {
        return index < 0 || index >= size;
    }

    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected Object getArrayItem(Object array, int itemIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * A value with no expression type is accepted only when it is an array, record or map;
     * anything else is rejected, naming the Java class of its raw value.
     */
    protected void checkUnsupportedMqlExprValueType(MqlExprValue mqlExprValue) {
        ExprValueType valueType = mqlExprValue.getType();
        if (valueType == null) {
            if (!mqlExprValue.isArray() && !mqlExprValue.isRecord() && !mqlExprValue.isMap()) {
                throw new MqlDatumException(Messages.getMessage("MqlSchema.unsupportedValueType",
                        mqlExprValue.getValue().getClass().getName()));
            }
        }
    }

    /**
     * Always throws; the message holds the value text and the schema type of each alternative in
     * order, separated by a comma and a space.
     */
    protected void throwCannotAdaptValue(ExprValue exprValue, ChoiceMqlSchema choiceMqlSchema) {
        String value = exprValue.toString();
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (!first) {
                buf.append(", ");
            }
            buf.append(alternative.getSchema().getSchemaType());
            first = false;
        }
        throw new MqlDatumException(Messages.getMessage("MqlSchema.cannotAdaptValue", value, buf.toString()));
    }

}
