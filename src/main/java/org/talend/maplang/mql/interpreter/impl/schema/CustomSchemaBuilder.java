/*
 * Turns an MqlSchema tree into a target schema of type S by walking it recursively and handing
 * each node kind to a SchemaBuilder<S>. buildInternalSchema dispatches on the schema type, and the
 * build methods call back into it for children (fields, items, map values, alternatives, enum
 * symbol types, reference targets). When a reference names a schema the builder already knows, the
 * child result carries only that name, and parents pass it to the builder by name rather than as
 * an object. Each built S is stored back onto its MqlSchema node. If a SchemaCache was given, the
 * pairs are first collected in tempCache and registered only after the whole tree is built. A
 * stack of reference ids being expanded detects cycles, and cancellation through the monitor makes
 * nodes come back as null.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder.ArraySchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder.ChoiceSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder.EnumSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder.MapSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder.RecordSchemaBuilder;

public class CustomSchemaBuilder<S> {

    private MqlInterpreterContext context;
    
    private SchemaBuilder<S> builder;
    
    private SchemaCache<S> schemaCache;

    /**
     * Pairs of source node and built schema from the current build. It exists only when a
     * SchemaCache was supplied, so a null value here means caching is off. put replaces the
     * earlier schema for an equal key.
     */
    private Map<MqlSchema, S> tempCache;

    /**
     * Reference ids whose targets are being expanded right now, innermost on top; enter and exit
     * calls are strictly nested.
     */
    private Stack<String> refIdStack;
    
    public CustomSchemaBuilder(MqlInterpreterContext context, SchemaBuilder<S> builder) {
        this(context, builder, null);
    }
    
    /**
     * tempCache is allocated only together with a cache; update and updateSchemaCache rely on that
     * pairing.
     */
    public CustomSchemaBuilder(MqlInterpreterContext context, SchemaBuilder<S> builder, SchemaCache<S> schemaCache) {
        this.context = context;
        this.builder = builder;
        this.schemaCache = schemaCache;
        if (schemaCache != null) {
            this.tempCache = new HashMap<>();
        }
        this.refIdStack = new Stack<>();
    }

    protected CustomSchemaBuilder<S>.InternalSchema update(
            S schema, AbstractMqlSchema mqlSchema) {
        return update(schema, mqlSchema, true);
    }
    
    /**
     * The schema is always attached to the node, but it is put in tempCache only when register is
     * true; buildRecord passes false for a record it fetched from the builder by name rather than
     * built. The result always carries the schema object, never a name.
     */
    protected CustomSchemaBuilder<S>.InternalSchema update(
            S schema, AbstractMqlSchema mqlSchema, boolean register) {
        mqlSchema.setSchema(schema);
        if (register && tempCache != null) {
            tempCache.put(mqlSchema, schema);
        }
        return new InternalSchema(schema);
    }
    
    /**
     * Runs once after the whole tree has been built, so the cache sees only results from a build
     * that completed without throwing.
     */
    protected void updateSchemaCache() {
        if (schemaCache != null) {
            for (Entry<MqlSchema, S> entry : tempCache.entrySet()) {
                schemaCache.register(entry.getValue(), entry.getKey());
            }
        }
    }
    
    public S buildSchema(MqlSchema mqlSchema) {
        return buildSchema(mqlSchema, new NullProgressMonitor());
    }

    public S buildSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("CustomSchema.buildSchema"), -1);
        // The finally block calls done on the monitor even when an unknown reference throws
        // MqlUnknownSchemaException out of the build.
        try {
            InternalSchema internalSchema = buildInternalSchema(mqlSchema, monitor);
            updateSchemaCache();
            return internalSchema.getSchema();
        } finally {
            monitor.done();
        }
    }

    /**
     * Returns null once the monitor is canceled. Array, map and enum parents then return null
     * themselves, while records and choices just drop that child. An ARRAY that
     * MqlSchemaUtils.isMap recognises is built as a map, and any type not listed falls to the
     * primitive case.
     */
    private InternalSchema buildInternalSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            return null;
        }
        switch (mqlSchema.getSchemaType()) {
        case UNKNOWN:
            return buildUnknownSchema((UnknownMqlSchema) mqlSchema);
        case REF:
            return buildRef((RefMqlSchema) mqlSchema, monitor);
        case RECORD:
            return buildRecord((RecordMqlSchema) mqlSchema, monitor);
        case ARRAY:
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                return buildMap((ArrayMqlSchema) mqlSchema, monitor);
            } else {
                return buildArray((ArrayMqlSchema) mqlSchema, monitor);
            }
        case CHOICE:
            return buildChoice((ChoiceMqlSchema) mqlSchema, monitor);
        case ENUM:
            return buildEnum((EnumMqlSchema) mqlSchema, monitor);
        default:
            return buildPrimitive((PrimitiveMqlSchema) mqlSchema);
        }
    }

    /**
     * Resolves the id through the context registry, and throws if the id is missing. If the
     * builder already holds a schema under the registered name, only that name is returned and
     * nothing is expanded. Otherwise the target is built inline with its id on the stack. For
     * example, if ref A points to a record with a field of ref A and the builder cannot resolve A
     * by name, the inner ref finds A on the stack and throws instead of recursing forever.
     */
    private InternalSchema buildRef(RefMqlSchema refMqlSchema, ProgressMonitor monitor) {
        String refId = refMqlSchema.getRefId();
        MqlSchema registeredMqlSchema = context.getMqlSchemaRegistry().get(refId);
        if (registeredMqlSchema == null) {
            throw new MqlUnknownSchemaException(Messages.getMessage("CustomSchema.unknownRefSchema", refId));            
        }
        String refName = registeredMqlSchema.getName();
        S schema = builder.getSchema(refName);
        if (schema != null) {
            return new InternalSchema(refName);
        }
        // a reference already being built means a cycle that cannot be resolved by name
        if (refSchemaBuildInProgress(refId)) {
            throw new MqlUnknownSchemaException(Messages.getMessage("CustomSchema.unknownRefSchema", refId));                        
        }
        enterBuildRef(refId);
        // The finally pop keeps the stack balanced even when a nested build throws.
        try {
            return buildInternalSchema(registeredMqlSchema, monitor);
        } finally {
            exitBuildRef(refId);
        }
    }

    private void enterBuildRef(String refId) {
        refIdStack.push(refId);
    }

    private boolean refSchemaBuildInProgress(String refId) {
        return refIdStack.stream().anyMatch(id -> refId.equals(id));
    }
    
    private void exitBuildRef(String refId) {
        // Pops the top whatever the argument is; this is correct only because each exit matches
        // the most recent enter.
        refIdStack.pop();
    }
    
    /**
     * A named record the builder already knows is reused as is and not registered again. Otherwise
     * each field is built in declaration order with its position as index, and an unnamed record
     * passes getName's value straight to builder.record.
     */
    private InternalSchema buildRecord(
            RecordMqlSchema recordMqlSchema, ProgressMonitor monitor) {
        S recordSchema = null;
        boolean register = false;
        if (recordMqlSchema.hasName()) {
            recordSchema = builder.getRecord(recordMqlSchema.getName());
        }
        if (recordSchema == null) {
            RecordSchemaBuilder<S> recordBuilder = builder.record(recordMqlSchema.getName());
            List<MqlSchemaField> fields = recordMqlSchema.getFields();
            for (int i=0; i < fields.size(); i++) {
                MqlSchemaField field = fields.get(i);
                buildField(recordBuilder, field, i, monitor);
            }
            recordSchema = recordBuilder.build();
            register = true;
        }
        return update(recordSchema, recordMqlSchema, register);
    }

    private void buildField(
            RecordSchemaBuilder<S> recordBuilder, MqlSchemaField field, int index, 
            ProgressMonitor monitor) {
        // A canceled field returns null and is left out, and later fields keep their original
        // indexes.
        InternalSchema fieldSchema = buildInternalSchema(field.getSchema(), monitor);
        if (fieldSchema != null) {
            if (fieldSchema.hasSchema()) {
                recordBuilder.field(index, field.getName(), field.getOriginalName(),
                        fieldSchema.getSchema(), field.isOptional());                
            } else {
                // A name-only result comes from buildRef when the referenced schema already exists
                // in the builder.
                recordBuilder.field(index, field.getName(), field.getOriginalName(),
                        fieldSchema.getName(), field.isOptional());
            }
        }
    }

    private InternalSchema buildArray(
            ArrayMqlSchema arrayMqlSchema, ProgressMonitor monitor) {
        ArraySchemaBuilder<S> arrayBuilder = builder.array();
        InternalSchema itemsSchema = buildInternalSchema(
                arrayMqlSchema.getItemSchema(), monitor);
        if (itemsSchema == null) {
            return null;
        }
        S arraySchema = null;
        if (itemsSchema.hasSchema()) {
            arraySchema = arrayBuilder.items(itemsSchema.getSchema()).build();
        } else {
            arraySchema = arrayBuilder.items(itemsSchema.getName()).build();
        }
        return update(arraySchema, arrayMqlSchema);
    }

    private InternalSchema buildMap(
            ArrayMqlSchema mapMqlSchema, ProgressMonitor monitor) {
        MapSchemaBuilder<S> mapBuilder = builder.map();
        // The map's value schema is taken out of the array-shaped map node by MqlSchemaUtils; only
        // values are passed to the map builder.
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapMqlSchema);
        InternalSchema valuesSchema = buildInternalSchema(valueSchema, monitor);
        if (valuesSchema == null) {
            return null;
        }
        S mapSchema = null;
        if (valuesSchema.hasSchema()) {
            mapSchema = mapBuilder.values(valuesSchema.getSchema()).build();
        } else {
            mapSchema = mapBuilder.values(valuesSchema.getName()).build();
        }
        return update(mapSchema, mapMqlSchema);
    }

    private InternalSchema buildChoice(
            ChoiceMqlSchema choiceMqlSchema, ProgressMonitor monitor) {
        ChoiceSchemaBuilder<S> choiceBuilder = builder.choice();
        // Alternatives that come back null because of cancellation are skipped, but the choice is
        // still built from the rest.
        for (MqlSchema choiceType : choiceMqlSchema.getChoiceTypes()) {
            InternalSchema choiceTypeSchema = buildInternalSchema(choiceType, monitor);
            if (choiceTypeSchema != null) {
                if (choiceTypeSchema.hasSchema()) {
                    choiceBuilder.addType(choiceTypeSchema.getSchema());
                } else {
                    choiceBuilder.addType(choiceTypeSchema.getName());
                }
            }
        }
        S choiceSchema = choiceBuilder.build();
        return update(choiceSchema, choiceMqlSchema);        
    }

    /**
     * Reuses a named enum the builder already knows, like buildRecord does. Because update is
     * called with the default register flag, a reused enum still goes into tempCache.
     */
    private InternalSchema buildEnum(
            EnumMqlSchema enumMqlSchema, ProgressMonitor monitor) {
        S enumSchema = null;
        if (enumMqlSchema.hasName()) {
            enumSchema =
                    builder.getEnum(enumMqlSchema.getName());
        }
        if (enumSchema == null) {
            EnumSchemaBuilder<S> enumBuilder = builder.enumeration(enumMqlSchema.getName());
            InternalSchema symbolSchema =
                    buildInternalSchema(enumMqlSchema.getSymbolSchema(), monitor);
            if (symbolSchema == null) {
                return null;
            }            
            // The symbol type is passed as a schema object; the name-only form is not used here.
            enumBuilder.symbolType(symbolSchema.getSchema());
            for (String symbol : enumMqlSchema.getSymbols()) {
                enumBuilder.symbol(symbol);
            }
            enumSchema = enumBuilder.build();
        }
        return update(enumSchema, enumMqlSchema);
    }

    private InternalSchema buildPrimitive(PrimitiveMqlSchema primitiveMqlSchema) {
        S primitiveSchema = builder.primitive(primitiveMqlSchema);
        return update(primitiveSchema, primitiveMqlSchema);
    }

    private InternalSchema buildUnknownSchema(UnknownMqlSchema unknowMqlSchema) {
        S schema = builder.unknown();
        return update(schema, unknowMqlSchema);
    }

    /**
     * Result of building one node: the constructors set either a built schema or, for a reference
     * the builder already resolves, only its name, and hasSchema tells callers which builder
     * overload to use.
     */
    private class InternalSchema {
        
        private S schema;
        
        private String name;
        
        public InternalSchema(S schema) {
            this.schema = schema;
        }
        
        public InternalSchema(String name) {
            this.name = name;
        }
        
        public boolean hasSchema() {
            return schema != null;
        }
        
        public S getSchema() {
            return schema;
        }
        
        public String getName() {
            return name;
        }
        
    }
    
}
