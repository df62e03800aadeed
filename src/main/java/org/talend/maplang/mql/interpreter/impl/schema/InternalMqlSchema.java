/*
 * Wraps one place in an MQL schema tree that holds a schema: a record field, a choice alternative,
 * or an array's item schema, with the wrapped node itself also reachable for type checks and
 * casts. updateSchema merges an incoming schema with whatever that place already holds, using a
 * merge strategy, and writes the result back. The three slot methods test field first, then
 * alternative, then array items, so exactly one slot is addressed even when several parts are set.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class InternalMqlSchema {
    
    private MqlSchema schema;
    
    private MqlSchemaField field;
    
    private MqlSchemaAlternative alternative;
    
    public InternalMqlSchema(MqlSchema schema) {
        this(schema, null);
    }

    public InternalMqlSchema(MqlSchemaField field) {
        this(null, field);
    }
    
    /**
     * Both parts may be set; isField then wins, so updates go to the field, not to the schema.
     */
    public InternalMqlSchema(MqlSchema schema, MqlSchemaField field) {
        this.schema = schema;
        this.field = field;
    }
    
    /**
     * Only the alternative is set, so every schema-type check below returns false.
     */
    public InternalMqlSchema(MqlSchemaAlternative alternative) {
        this.alternative = alternative;
    }

    public boolean isField() {
        return field != null;
    }

    public boolean isRecord() {
        return schema != null && schema.getSchemaType() == SchemaType.RECORD;
    }
    
    public boolean isAlternative() {
        return alternative != null;
    }
    
    /**
     * Unchecked cast: call only after isRecord, or a ClassCastException follows; the same holds
     * for the other getters that cast.
     */
    public RecordMqlSchema getRecord() {
        return (RecordMqlSchema) schema;
    }
    
    public boolean isArray() {
        return schema != null && schema.getSchemaType() == SchemaType.ARRAY;
    }
    
    public ArrayMqlSchema getArray() {
        return (ArrayMqlSchema) schema;
    }

    public boolean isEnum() {
        return schema != null && schema.getSchemaType() == SchemaType.ENUM;
    }
    
    public EnumMqlSchema getEnum() {
        return (EnumMqlSchema) schema;
    }
    
    public boolean isPrimitive() {
        return schema != null && schema.getSchemaType().isPrimitive();
    }
    
    public PrimitiveMqlSchema getPrimitive() {
        return (PrimitiveMqlSchema) schema;
    }
    
    public boolean isUnknown() {
        return schema != null && schema.getSchemaType().isUnknown();
    }
    
    public UnknownMqlSchema getUnknown() {
        return (UnknownMqlSchema) schema;
    }
    
    public MqlSchema getSchema() {
        return schema;
    }
    
    public MqlSchemaField getField() {
        return field;
    }
    
    public MqlSchemaAlternative getAlternative() {
        return alternative;
    }
    
    public boolean isChoice() {
        return schema != null && schema.getSchemaType() == SchemaType.CHOICE;
    }
    
    public ChoiceMqlSchema getChoice() {
        return (ChoiceMqlSchema) schema;
    }

    /**
     * If the slot already has a schema: a null input keeps it, and a non-null input becomes
     * merge(new, last, true). Otherwise the input is written as is. For example, a field holding X
     * updated with Y ends up holding merge(Y, X, true). A wrapper with no field, alternative or
     * array slot writes nothing.
     */
    public void updateSchema(MqlSchema schema, MqlSchemaMergeStrategy mergeStrategy) {
        MqlSchema newSchema = schema;
        if (hasLastSchema()) {
            MqlSchema lastSchema = getLastSchema();
            if (newSchema == null) {                    
                newSchema = lastSchema;
            } else {
                // hasLastSchema can be true while getLastSchema yields null; then the input is
                // used without merging.
                if (lastSchema != null) {
                    newSchema = mergeStrategy.merge(newSchema, lastSchema, true);
                }
            }
        }
        if (newSchema != null) {
            internalSetSchema(newSchema);
        }
    }

    /**
     * Uses the same field, alternative, array order as getLastSchema and internalSetSchema, so all
     * three look at the same slot.
     */
    protected boolean hasLastSchema() {
        if (isField()) {
            return getField().hasSchema();
        } else if (isAlternative()) {
            return getAlternative().hasSchema();
        } else if (isArray()) {
            return getArray().hasItemSchema();
        }
        return false;
    }
    
    protected MqlSchema getLastSchema() {
        if (isField()) {
            return getField().getSchema();
        } else if (isAlternative()) {
            return getAlternative().getSchema();
        } else if (isArray()) {
            return getArray().getItemSchema();
        }
        return null;
    }
    
    /**
     * For records, enums, choices and primitives there is no slot to write, so this does nothing.
     */
    protected void internalSetSchema(MqlSchema schema) {
        if (isField()) {
            getField().setSchema(schema);
        } else if (isAlternative()) {
            getAlternative().setSchema(schema);
        } else if (isArray()) {
            getArray().setItemSchema(schema);
        }        
    }
    
}
