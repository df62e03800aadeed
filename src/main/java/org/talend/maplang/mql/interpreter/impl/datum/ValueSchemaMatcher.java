/*
 * Measures how well a value fits a schema, so callers such as ValueSchemaChoiceResolver can pick a
 * choice alternative. visitSchema dispatches on the schema type, and the record, array, map and
 * choice visits call it again for nested parts. Subclasses say how a value is inspected (record
 * fields, array items, map entries) and how it matches each primitive type. Every visit folds its
 * outcome into one shared result through MatchingResult.updateResult, so call reset before
 * matching a new value.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.EnumMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

public abstract class ValueSchemaMatcher {

    /**
     * Null until the first visit stores an outcome; every later outcome is merged into it, not
     * written over it.
     */
    private MatchingResult result;

    public MatchingResult getResult() {
        return result;
    }

    public void reset() {
        result = null;
    }

    /**
     * References are resolved first, so the dispatch sees the real schema type; any type not
     * listed here is handled as a primitive schema.
     */
    public void visitSchema(MqlSchema mqlSchema, Object value) {
        MqlSchema schema = MqlSchemaUtils.unref(mqlSchema);
        switch (schema.getSchemaType()) {
        case UNKNOWN:
            setResult(MatchingResult.NO_MATCH);
            break;
        case RECORD:
            visitRecordSchema((RecordMqlSchema) schema, value);
            break;
        case ARRAY:
            // Array schemas that MqlSchemaUtils classes as maps are matched entry by entry as
            // maps; all others are matched as plain arrays.
            if (MqlSchemaUtils.isMap(schema, true)) {
                visitMapSchema((ArrayMqlSchema) schema, value);
            } else {
                visitArraySchema((ArrayMqlSchema) schema, value);
            }
            break;
        case CHOICE:
            visitChoiceSchema((ChoiceMqlSchema) schema, value);
            break;
        case ENUM:
            visitEnumSchema((EnumMqlSchema) schema, value);
            break;
        default:
            visitPrimitiveSchema((PrimitiveMqlSchema) schema, value);
        }
    }

    protected abstract boolean isRecord(Object value);

    protected abstract Set<String> getRecordFields(Object value);

    protected abstract boolean hasField(Object value, String fieldName);

    protected abstract Object getRecordFieldValue(Object value, String key);

    /**
     * Value keys the schema lacks lower the result to a weak match; a missing required field gives
     * NO_MATCH, and the check stops at the first one.
     */
    protected void visitRecordSchema(RecordMqlSchema recordSchema, Object value) {
        if (isRecord(value)) {
            Set<String> keys = getRecordFields(value);
            // An empty record counts as a weak match, and the required-field check is then
            // skipped.
            if (keys.isEmpty()) {
                setResult(MatchingResult.WEAK_MATCH);
            } else {
                // Example: with schema fields id (required) and name (optional), the value {id: 1,
                // extra: 2} visits id against its schema and marks extra weak; id is present and
                // name is optional, so no NO_MATCH follows.
                for (String key : keys) {
                    if (recordSchema.hasField(key)) {
                        visitSchema(recordSchema.getField(key).getSchema(), getRecordFieldValue(value, key));
                    } else {
                        setResult(MatchingResult.WEAK_MATCH);
                    }
                }
                List<MqlSchemaField> fields = recordSchema.getFields();
                for (MqlSchemaField field : fields) {
                    if (!hasField(value, field.getName()) && !field.isOptional()) {
                        setResult(MatchingResult.NO_MATCH);
                        break;
                    }
                }
            }
        } else {
            setResult(MatchingResult.NO_MATCH);
        }
    }

    protected abstract boolean isArray(Object value);

    protected abstract int getArraySize(Object value);

    protected abstract Object getArrayItem(Object value, int index);

    protected void visitArraySchema(ArrayMqlSchema arraySchema, Object value) {
        if (isArray(value)) {
            // Only the first three items are checked. For ten items, items 0, 1 and 2 are visited
            // and the others never affect the result; an empty array counts as a weak match.
            int size = Math.min(getArraySize(value), 3);
            if (size == 0) {
                setResult(MatchingResult.WEAK_MATCH);
            } else {
                for (int i = 0; i < size; i++) {
                    Object item = getArrayItem(value, i);
                    visitSchema(arraySchema.getItemSchema(), item);
                }
            }
        } else {
            setResult(MatchingResult.NO_MATCH);
        }
    }

    protected abstract boolean isMap(Object value);

    protected abstract List<String> getMapKeys(Object value, int limit);

    protected abstract Object getMapValue(Object value, String key);

    /**
     * The value schema is taken from the map schema once and then applied to the values of at most
     * three keys; the keys themselves are not checked.
     */
    protected void visitMapSchema(ArrayMqlSchema mapSchema, Object value) {
        if (isMap(value)) {
            MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapSchema);
            List<String> keys = getMapKeys(value, 3);
            if (keys.isEmpty()) {
                setResult(MatchingResult.WEAK_MATCH);
            } else {
                for (String key : keys) {
                    Object mapValue = getMapValue(value, key);
                    visitSchema(valueSchema, mapValue);
                }
            }
        } else {
            setResult(MatchingResult.NO_MATCH);
        }
    }

    protected abstract ValueSchemaChoiceResolver createChoiceResolver();

    /**
     * Each choice visit uses a resolver from createChoiceResolver, and the resolver's overall
     * result is merged into this matcher's.
     */
    protected void visitChoiceSchema(ChoiceMqlSchema choiceSchema, Object value) {
        ValueSchemaChoiceResolver choiceResolver = createChoiceResolver();
        choiceResolver.resolveChoice(choiceSchema, value);
        setResult(choiceResolver.getResult());
    }

    /**
     * Only String values can match an enum, and they match exactly only when they appear in the
     * symbol list; anything else, null included, gives NO_MATCH.
     */
    protected void visitEnumSchema(EnumMqlSchema enumSchema, Object value) {
        if (String.class.isInstance(value)) {
            List<String> symbols = enumSchema.getSymbols();
            if (symbols.contains(value)) {
                setResult(MatchingResult.EXACT_MATCH);
            } else {
                setResult(MatchingResult.NO_MATCH);
            }
        } else {
            setResult(MatchingResult.NO_MATCH);
        }
    }

    protected abstract boolean isPrimitive(Object value);

    protected abstract MatchingResult matchesBoolean(Object value);

    protected abstract MatchingResult matchesDate(Object value);

    protected abstract MatchingResult matchesDateTime(Object value);

    protected abstract MatchingResult matchesTime(Object value);

    protected abstract MatchingResult matchesDecimal(Object value);

    protected abstract MatchingResult matchesDouble(Object value);

    protected abstract MatchingResult matchesFloat(Object value);

    protected abstract MatchingResult matchesInteger(Object value);

    protected abstract MatchingResult matchesLong(Object value);

    protected abstract MatchingResult matchesString(Object value);

    protected abstract MatchingResult matchesBytes(Object value);

    /**
     * For DECIMAL, DOUBLE, FLOAT and LONG alternatives, a value whose Java type differs is marked
     * NO_MATCH when the choice also has an alternative of the value's own numeric type. This lets
     * that alternative win. Example: in a choice of DOUBLE and DECIMAL, a BigDecimal gets NO_MATCH
     * against DOUBLE because the choice has DECIMAL, and then only matchesDecimal decides.
     */
    protected void visitPrimitiveSchemaForChoice(ChoiceMqlSchema choiceSchema, PrimitiveMqlSchema primitiveSchema,
            Object value) {

        switch (primitiveSchema.getSchemaType()) {
        case DECIMAL:
            // Unlike visitPrimitiveSchema, these numeric branches have no null shortcut: a null
            // value finds no same-type alternative and goes straight to the matches... check.
            if (!BigDecimal.class.isInstance(value) && hasMatchedNumericAlternative(choiceSchema, value)) {
                this.setResult(MatchingResult.NO_MATCH);
            } else {
                this.setResult(matchesDecimal(value));
            }
            break;
        case DOUBLE:
            if (!Double.class.isInstance(value) && hasMatchedNumericAlternative(choiceSchema, value)) {
                this.setResult(MatchingResult.NO_MATCH);
            } else {
                this.setResult(matchesDouble(value));
            }
            break;
        case FLOAT:
            if (!Float.class.isInstance(value) && hasMatchedNumericAlternative(choiceSchema, value)) {
                this.setResult(MatchingResult.NO_MATCH);
            } else {
                this.setResult(matchesFloat(value));
            }
            break;
        case LONG:
            if (!Long.class.isInstance(value) && hasMatchedNumericAlternative(choiceSchema, value)) {
                this.setResult(MatchingResult.NO_MATCH);
            } else {
                this.setResult(matchesLong(value));
            }
            break;
        // INTEGER alternatives are never excluded this way; they always go straight to
        // matchesInteger.
        case INTEGER:
            this.setResult(matchesInteger(value));
            break;
        // Types other than the numeric ones above are matched as outside a choice, including the
        // null rule.
        default:
            visitPrimitiveSchema(primitiveSchema, value);
        }
    }

    /**
     * Integer and BigInteger both map to the INTEGER type; a value of any other class, Long
     * included, makes this return false, so no alternative is excluded.
     */
    private boolean hasMatchedNumericAlternative(ChoiceMqlSchema choiceSchema, Object value) {
        if (BigDecimal.class.isInstance(value)) {
            return choiceSchema.hasType(MqlSchema.SchemaType.DECIMAL);
        }
        if (Double.class.isInstance(value)) {
            return choiceSchema.hasType(MqlSchema.SchemaType.DOUBLE);
        }
        if (Float.class.isInstance(value)) {
            return choiceSchema.hasType(MqlSchema.SchemaType.FLOAT);
        }
        if (Integer.class.isInstance(value) || BigInteger.class.isInstance(value)) {
            return choiceSchema.hasType(MqlSchema.SchemaType.INTEGER);
        }
        return false;
    }

    protected void visitPrimitiveSchema(PrimitiveMqlSchema primitiveSchema, Object value) {
        // A null value is a weak match for any primitive type except NULL, and the type-specific
        // checks are not called for it.
        if (value == null && primitiveSchema.getSchemaType() != MqlSchema.SchemaType.NULL) {
            this.setResult(MatchingResult.WEAK_MATCH);
            return;
        }

        switch (primitiveSchema.getSchemaType()) {
        case DECIMAL:
            this.setResult(matchesDecimal(value));
            break;
        case DOUBLE:
            this.setResult(matchesDouble(value));
            break;
        case FLOAT:
            this.setResult(matchesFloat(value));
            break;
        case LONG:
            this.setResult(matchesLong(value));
            break;
        case INTEGER:
            this.setResult(matchesInteger(value));
            break;
        case BOOLEAN:
            this.setResult(matchesBoolean(value));
            break;
        case DATE:
            this.setResult(matchesDate(value));
            break;
        case DATETIME:
            this.setResult(matchesDateTime(value));
            break;
        case STRING:
            this.setResult(matchesString(value));
            break;
        case TIME:
            this.setResult(matchesTime(value));
            break;
        case BYTES:
            this.setResult(matchesBytes(value));
            break;
        // A NULL schema matches exactly only null; because of the early return above, a value
        // reaching this branch that is non-null always gives NO_MATCH.
        case NULL:
            this.setResult(value == null ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH);
            break;
        default:
            this.setResult(MatchingResult.NO_MATCH);
        }
    }

    /**
     * Each visit merges its outcome into the stored one instead of replacing it, which is why
     * reset has to clear the result between separate matches.
     */
    private void setResult(MatchingResult last) {
        result = MatchingResult.updateResult(last, result);
    }

}
