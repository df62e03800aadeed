/*
 * Keeps MQL schemas in an in-memory map keyed by id and writes each schema's id back into the
 * schema when it is stored. A schema without an id gets a generated one. A caller can also reserve
 * an id first, which stores a placeholder, and later bind a real schema to it through the
 * two-argument register. Until then, isRegistered and get act as if the id were absent.
 * registerAll walks array item, record field and choice alternative schemas recursively and stores
 * every nested schema that has an id, or that gets one when generation is requested.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public class MqlSchemaRegistryImpl implements MqlSchemaRegistry {
    
    /**
     * Maps each id to its registered schema or to a ReservedMqlSchema placeholder; generated ids
     * are drawn against this map's key set.
     */
    private Map<String, MqlSchema> registry = new HashMap<>();

    public MqlSchemaRegistryImpl() {
    }

    @Override
    public boolean isRegistered(String id) {
        MqlSchema mqlSchema = registry.get(id);
        // A reserved id maps to a placeholder, so this reports false until a real schema is
        // registered under that id.
        return (mqlSchema != null) && !isReservedMqlSchema(mqlSchema);
    }
    
    @Override
    public MqlSchema get(String id) {
        MqlSchema mqlSchema = registry.get(id);
        // Returns null both for unknown ids and for ids that are only reserved, so callers cannot
        // tell the two cases apart.
        return (mqlSchema != null) && !isReservedMqlSchema(mqlSchema)
                ? mqlSchema : null;
    }
    
    @Override
    public void register(MqlSchema mqlSchema) {
        // An id already set on the schema is kept as is; if another schema is stored under the
        // same id, put replaces that entry.
        String id = mqlSchema.hasId() ? mqlSchema.getId() : genId();
        internalRegister(id, mqlSchema);
    }
    
    @Override
    public String reserveId() {
        String reservedId = genId();
        // Storing the placeholder puts the id in the key set, so later generated ids cannot
        // collide with it before the real schema arrives.
        registry.put(reservedId, new ReservedMqlSchema());
        return reservedId;
    }
    
    @Override
    public void register(String reservedId, MqlSchema mqlSchema) {
        // A schema that already carries a different id is rejected; one with no id or with this
        // same id is accepted and stored under reservedId.
        if (mqlSchema.hasId() && !mqlSchema.getId().equals(reservedId)) {
            throw new IllegalArgumentException(Messages.getMessage("MqlSchemaRegistry.invalidId"));
        }
        
        internalRegister(reservedId, mqlSchema);
    }
    
    /**
     * Sets the id on the schema before storing it; the cast throws ClassCastException for any
     * MqlSchema that is not an AbstractMqlSchema.
     */
    private void internalRegister(String id, MqlSchema mqlSchema) {
        ((AbstractMqlSchema)mqlSchema).setId(id);
        registry.put(id, mqlSchema);
    }
    
    @Override
    public void registerAll(MqlSchema mqlSchema, boolean genId) {
        registerSchema(mqlSchema, genId);
    }
    
    /**
     * Registers the schema itself first, then recurses depth first into its children. For example,
     * a record with two fields that are each an array of primitives takes five calls: record,
     * first array, its item, second array, its item. With genId false, a schema without an id is
     * skipped, but its children are still visited.
     */
    protected void registerSchema(MqlSchema mqlSchema, boolean genId) {
        internalRegister(mqlSchema, genId);
        
        switch (mqlSchema.getSchemaType()) {
        case ARRAY:
            // Register the items schema
            registerSchema(((ArrayMqlSchema)mqlSchema).getItemSchema(), genId);
            break;
            
        case RECORD:
            // Register all fields schema
            RecordMqlSchema record = (RecordMqlSchema)mqlSchema;
            for (MqlSchemaField field : record.getFields()) {
                registerSchema(field.getSchema(), genId);
            }
            break;
            
        case CHOICE:
            // Register all alternatives schema
            ChoiceMqlSchema choice = (ChoiceMqlSchema)mqlSchema;
            for (MqlSchemaAlternative alternative : choice.getAlternatives()) {
                registerSchema(alternative.getSchema(), genId);
            }
            break;
            
        // Any other schema type, REF included, is a leaf here, so the target of a reference is not
        // followed.
        default:
            // Nothing to do
            break;
        }
    }
    
    /**
     * Prefers the schema's own id and generates one only when genId is true; with neither, nothing
     * is stored.
     */
    protected void internalRegister(MqlSchema mqlSchema, boolean genId) {
        String id = null;
        if (mqlSchema.hasId()) {
            id = mqlSchema.getId();
        }
        else if (genId) {
            id = genId();
        }
        
        if (id != null) {
            internalRegister(id, mqlSchema);
        }
    }

    @Override
    public void clear() {
        // Drops reservations as well as registered schemas.
        registry.clear();
    }
    
    private String genId() {
        // Passes the current keys, reserved ones included, so the generator sees every id already
        // in use.
        return IDGenUtils.generateUid(registry.keySet());
    }
    
    private boolean isReservedMqlSchema(MqlSchema mqlSchema) {
        return mqlSchema instanceof ReservedMqlSchema;
    }
    
    /**
     * Placeholder stored by reserveId. Every schema accessor throws UnsupportedOperationException
     * and only toString(boolean, boolean) answers, which is why get and isRegistered filter it
     * out.
     */
    private static class ReservedMqlSchema implements MqlSchema {

        @Override
        public boolean hasId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SchemaType getSchemaType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MqlSchema getItemSchema() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MqlSchema getValueSchema() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<MqlSchemaField> getFields() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MqlSchemaField getField(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<MqlSchema> getChoiceTypes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MqlSchema getSymbolSchema() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<String> getSymbols() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getRefId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasSchema() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T getSchema(Class<T> schemaClass) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasFullPath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SchemaPath getFullPath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MqlSchema copy() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString(boolean printFullPath, boolean anonymizeId) {
            // Fixed text, whatever the flags are.
            return "RESERVED MQL SCHEMA";
        }
        
    }
}
