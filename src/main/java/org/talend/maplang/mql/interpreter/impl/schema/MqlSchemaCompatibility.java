package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;

/**
 * Check the compatibility of two MQL schemas.
 *
 * <p>Default behavior of this checker is:
 * <ul>
 *   <li>two records are compatible if each field of the first record schema exists in the second record schema with a compatible schema</li>
 *   <li>compatible types are the same types, <i>num-to-num</i>, or enum and primitive</li>
 * </ul>
 *
 * <p>This compatibility checker behavior can be changed using the following options:
 * <ul>
 *   <li><i>primitiveAreCompatible</i> (default <i>false</i>) if true string-to-num and num-to-string are considered compatible </li>
 *   <li><i>checkValueAgainstChoice</i> (default <i>true</i>) if true a single value is considered compatible with a choice that contains it
 * </ul>
 *
 */
public class MqlSchemaCompatibility {

    /**
     * Treat primitive types to be compatible: this allow to treat a
     * string to a numeric comparison to be valid.
     */
    private boolean primitiveAreCompatible = false;

    /**
     * When checking compatibility if one of the schema is a choice and if the other schema
     * is a alternative then they are considered compatible.
     */
    private boolean checkValueAgainstChoice = true;

    /**
     * Initialize the MQL schema compatibility.
     */
    public MqlSchemaCompatibility() {
        this(false);
    }

    /**
     * Initialize the MQL schema compatibility.
     *
     * @param primitiveAreCompatible primitive are compatible
     */
    public MqlSchemaCompatibility(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    /**
     * Modify compatibility strategy for primitive types
     * (default false).
     *
     * <p>If enabled, then all primitive types, such as string and numeric
     * values, are treated to be compatible.
     *
     * @param primitiveAreCompatible primitive types are compatible
     */
    public void setPrimitiveAreCompatible(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    /**
     * By default values is treated to be compatible with any
     * alternative of a choice.
     *
     * <p>If it is disabled, then a single value can be compatible with
     * only another single value.
     *
     * @param checkValueAgainstChoice treat a value to be compatible with a choice
     */
    public void setCheckValueAgainstChoice(boolean checkValueAgainstChoice) {
        this.checkValueAgainstChoice = checkValueAgainstChoice;
    }

    /**
     * Check whether two MQL schemas are compatible.
     *
     * <p>Generate a MqlSchemaException exception if the schemas
     * are not compatible.
     *
     * @param schema1 first MQL schema
     * @param schema2 second MQL schema
     */
    public void check(MqlSchema schema1, MqlSchema schema2) {
        visitSchema(schema1, schema2);
    }

    /**
     * Return if two schemas are compatible.
     *
     * @param schema1 first MQL schema
     * @param schema2 second MQL schema
     * @return true if the schemas are compatible, false otherwise
     */
    public boolean areCompatible(MqlSchema schema1, MqlSchema schema2) {
        try {
            check(schema1, schema2);
            return true;
        } catch (MqlSchemaException e) {
            // Unknown schemas count as incompatible here, although check itself lets that
            // exception through.
            return false;
        } catch (MqlUnknownSchemaException e) {
            return false;
        }
    }

    /**
     * Visit the first MQL schema and check compatibility
     * with the other schema.
     *
     * @param mqlSchema1 first MQL schema
     * @param mqlSchema2 second MQL schema
     */
    protected void visitSchema(MqlSchema mqlSchema1, MqlSchema mqlSchema2) {
        MqlSchema schema1 = mqlSchema1;
        MqlSchema schema2 = mqlSchema2;

        SchemaType schemaType1 = schema1.getSchemaType();
        SchemaType schemaType2 = schema2.getSchemaType();

        // Checked before unwrapping references, so an unknown schema fails at once; one reached
        // only through a reference is found after unwrapping.
        if (schemaType1.isUnknown() || schemaType2.isUnknown()) {
            // compatibility of unknown schemas cannot be checked
            throw new MqlUnknownSchemaException();
        }

        if (schemaType1.isRef() || schemaType2.isRef()) {
            // if at least one is a reference unwrap both refs
            RefMqlSchema refMqlSchema = MqlSchemaUtils.isRef(mqlSchema1) ? (RefMqlSchema) mqlSchema1 : (RefMqlSchema) mqlSchema2;
            MqlSchema mqlSchema = MqlSchemaUtils.isRef(mqlSchema1) ? mqlSchema2 : mqlSchema1;
            if (MqlSchemaUtils.isRef(mqlSchema)) {
                // if both are references and they point to the same reference
                // then return as they are compatible
                RefMqlSchema refMqlSchema2 = (RefMqlSchema) mqlSchema;
                // Equal reference ids stop the walk, which keeps recursive records from recursing
                // without end.
                if (refMqlSchema.getRefId().equals(refMqlSchema2.getRefId())) {
                    return;
                }
                schema1 = MqlSchemaUtils.unref(refMqlSchema);
                schema2 = MqlSchemaUtils.unref(refMqlSchema2);
            } else {
                // if only one is a reference
                // then check compatibility of the other schema with the referenced schema
                // (unless the reference points to the other schema)
                if (refMqlSchema.getRefId().equals(mqlSchema.getId())) {
                    return;
                }
                if (MqlSchemaUtils.isChoice(mqlSchema)) {
                    if (MqlSchemaUtils.hasRefAlternative((ChoiceMqlSchema) mqlSchema, refMqlSchema.getRefId())) {
                        // if the choice has a ref alternative pointing to our schema then the reference
                        // can be replaced by the choice
                        return;
                    }
                }
                schema1 = MqlSchemaUtils.isRef(mqlSchema1) ? MqlSchemaUtils.unref(refMqlSchema) : mqlSchema;
                schema2 = MqlSchemaUtils.isRef(mqlSchema1) ? mqlSchema : MqlSchemaUtils.unref(refMqlSchema);
            }
            // A reference whose id does not resolve leaves a null, and the pair is rejected.
            if (schema1 == null || schema2 == null) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotCheckSchemaCompatibility"));
            }
            schemaType1 = schema1.getSchemaType();
            schemaType2 = schema2.getSchemaType();
            if (schemaType1.isUnknown() || schemaType2.isUnknown()) {
                // compatibility of unknown schemas cannot be checked
                throw new MqlUnknownSchemaException();
            }
        }

        // Compatibility is directional: schema1 is the source and a choice on either side may
        // absorb a single alternative.
        if (checkValueAgainstChoice && schemaType1 != schemaType2) {
            if (schemaType1 == SchemaType.CHOICE || schemaType2 == SchemaType.CHOICE) {
                // if only one is a choice then check if the other is a alternative of the choice
                // in that case then result is ok as this means the union is the choice
                ChoiceMqlSchema choiceSchema = schemaType1 == SchemaType.CHOICE ? (ChoiceMqlSchema) schema1 : (ChoiceMqlSchema) schema2;
                MqlSchema altSchema = schemaType1 == SchemaType.CHOICE ? schema2 : schema1;
                if (checkInChoice(choiceSchema, altSchema)) {
                    return;
                } else {
                    // incompatible schemas
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaType", schemaType1, schemaType2));
                }
            }
        }

        if (!areSchemaCompatible(schema1, schema2)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaType", schemaType1, schemaType2));
        }
        // Only the first type drives the descent; an enum paired with a primitive passes without
        // further checks.
        switch (schemaType1) {
        case RECORD:
            visitRecord(schema1, schema2); break;
        case ARRAY:
            visitArray(schema1, schema2); break;
        case CHOICE:
            visitChoice(schema1, schema2); break;
        default:
            // primitive schema are always compatible with themselves
            break;
        }
    }

    /**
     * Return true if the given schema is one of the choice alternative.
     *
     * @param choiceSchema a choice schema
     * @param schema another schema
     * @return true if the schema is one of the choice schema
     */
    protected boolean checkInChoice(ChoiceMqlSchema choiceSchema, MqlSchema schema) {
        if (!MqlSchemaUtils.isRef(schema)) {
            // Plain alternatives are tried before references, so a direct match is found without
            // following references.
            return checkInChoiceNoRef(choiceSchema, schema);
        } else {
            // reference should just be compatible with one of the alternatives
            for (MqlSchemaAlternative alternative: choiceSchema.getAlternatives()) {
                try {
                    check(alternative.getSchema(), schema);
                    return true;
                } catch (MqlSchemaException e) {
                    // nothing to do try next alternative
                }
            }
            return false;
        }
    }

    /**
     * Return true if the given schema is one of the choice alternative,
     * checking non ref alternatives first.
     *
     * @param choiceSchema a choice schema
     * @param schema another schema
     * @return true if the schema is one of the choice schema
     */
    protected boolean checkInChoiceNoRef(ChoiceMqlSchema choiceSchema, MqlSchema schema) {
        // first check non-ref alternatives
        for (MqlSchemaAlternative alternative: MqlSchemaUtils.getNoRefAlternatives(choiceSchema)) {
            try {
                check(alternative.getSchema(), schema);
                return true;
            } catch (MqlSchemaException e) {
                // nothing to do try next alternative
            }
        }
        // then reference alternatives
        for (MqlSchemaAlternative alternative: MqlSchemaUtils.getRefAlternatives(choiceSchema)) {
            try {
                check(alternative.getSchema(), schema);
                return true;
            } catch (MqlSchemaException e) {
                // nothing to do try next alternative
            }
        }
        return false;
    }

    /**
     * Verify compatibility of record schemas.
     *
     * <p>Compatibility is verified for each field of schema1 with the
     * corresponding field of schema2 (given its name).
     *
     * @param schema1 first record MQL schema
     * @param schema2 second record MQL schema
     */
    protected void visitRecord(MqlSchema schema1, MqlSchema schema2) {
        RecordMqlSchema recordSchema1 = (RecordMqlSchema) schema1;
        RecordMqlSchema recordSchema2 = (RecordMqlSchema) schema2;
        // Extra fields in schema2 are allowed; only fields of schema1 must exist there, so the
        // check is not symmetric.
        for (MqlSchemaField field1: recordSchema1.getFields()) {
            String fieldName = field1.getName();
            MqlSchemaField field2 = recordSchema2.getField(fieldName);
            if (field2 != null) {
                visitSchema(field1.getSchema(), field2.getSchema());
            } else {
                // fields of source schema must exists in target schema
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
        }
    }

    /**
     * Verify compatibility of array schemas.
     *
     * @param schema1 first array MQL schema
     * @param schema2 second array MQL schema
     */
    protected void visitArray(MqlSchema schema1, MqlSchema schema2) {
        visitSchema(schema1.getItemSchema(), schema2.getItemSchema());
    }

    /**
     * Check compatibility of choice schema.
     *
     * <p>This is verified that for all alternatives of the
     * first schema there is at least one compatible alternative
     * in the second schema.
     *
     * @param schema1 first choice schema
     * @param schema2 second choice schema
     */
    protected void visitChoice(MqlSchema schema1, MqlSchema schema2) {
        List<MqlSchema> choiceTypes1 = schema1.getChoiceTypes();
        List<MqlSchema> choiceTypes2 = schema2.getChoiceTypes();
        for (MqlSchema altSchema1: choiceTypes1) {
            boolean found = false;
            for (MqlSchema altSchema2: choiceTypes2) {
                try {
                    check(altSchema1, altSchema2);
                    found = true;
                    // One compatible alternative is enough for each alternative of schema1.
                    break; // stop search compatible schema
                } catch (MqlSchemaException e) {
                    // nothing to do try next alternative
                }
            }
            // schema1 alternative is not compatible with any schema2 schema
            if (!found) {
                throw new MqlSchemaException();
            }
        }
    }

    /**
     * Return if two MQL schemas are compatible.
     *
     * @param schema1 first MQL schema
     * @param schema2 second MQL schema
     * @return true if schemas are compatible, false otherwise
     */
    protected boolean areSchemaCompatible(MqlSchema schema1, MqlSchema schema2) {
        SchemaType schemaType1 = schema1.getSchemaType();
        SchemaType schemaType2 = schema2.getSchemaType();

        if (schemaType1 == schemaType2) {
            return true;
        }

        // An enum is compatible with any primitive, numeric or not, whatever
        // primitiveAreCompatible says.
        if (schemaType1.isEnum()) {
            return schemaType2.isPrimitive();
        } else if (schemaType2.isEnum()) {
            return schemaType1.isPrimitive();
        }

        if (primitiveAreCompatible) {
            return schemaType1.isPrimitive() && schemaType2.isPrimitive();
        }

        // By default only numeric types mix, e.g. an integer and a double pass while a string and
        // an integer fail.
        return schemaType1.isNumeric() && schemaType2.isNumeric();
    }

}
