/*
 * Walks a user schema of type S through a SchemaContentProvider and replays it as enter, visit and
 * exit calls on an InternalMqlSchemaBuilder, which assembles the MqlSchema tree. buildMqlSchema
 * resets the per-build state and starts visitSchema, which dispatches on the kind of schema. The
 * record, array, map and choice visitors first try to reuse an already built schema from the
 * optional SchemaCache or by name; otherwise they recurse into the child schemas between matching
 * enter and exit calls. Named records under construction are kept on a stack, so a record that
 * refers to itself becomes a ref to an id reserved from the registry, and that id is registered
 * once the record is finished. Every finished schema except enums gets its cleaned source schema
 * attached and is cached.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * This builder wraps an {@link InternalMqlSchemaBuilder} and:
 * <ul>
 *   <li>takes as input a user provided schema
 *   <li>steps into various steps of the schema building
 *   <li>handles the building of recursive schemas
 *   <li>handles the adaptation of external schemas for map usage (map entries)
 *   <li>uses {@link SchemaContentProvider} to get schema information
 * </ul>
 *
 */
public class MqlSchemaBuilder<S> {

    /**
     * Passed to each new InternalMqlSchemaBuilder, and supplies the schema registry used to
     * reserve and register ids for recursive records.
     */
    private MqlInterpreterContext context;

    private SchemaContentProvider<S> schemaContentProvider;

    /**
     * Replaced at every buildMqlSchema call, and receives all the enter, visit and exit calls of
     * that build.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;

    /**
     * Optional. When null, lookups rely on names alone and nothing is cached.
     */
    private SchemaCache<S> schemaCache;

    /**
     * Names of the records currently being entered. A record whose name is already here is
     * recursive. Recreated at each build.
     */
    private Stack<String> recordBuilding;

    /**
     * Created lazily and never cleared, so named schemas built by an earlier buildMqlSchema call
     * on the same instance stay reusable.
     */
    private Map<String, MqlSchema> name2schema;

    /**
     * Record name to the id reserved for references to that record. It is created lazily and kept
     * across builds, like name2schema.
     */
    private Map<String, String> name2id;

    /**
     * Creates an instance of {@link MqlSchemaBuilder}.
     * @param context The {@link MqlInterpreterContext}
     * @param schemaContentProvider The {@link SchemaContentProvider} used to read schema information.
     */
    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<S> schemaContentProvider) {
        this(context, schemaContentProvider, null);
    }

    /**
     * Creates an instance of {@link MqlSchemaBuilder} that can initiate the {@link MqlSchemaBuilder#schemaCache}
     * during {@link MqlSchemaBuilder#buildMqlSchema(Object)}.
     * @param context The {@link MqlInterpreterContext}
     * @param schemaContentProvider The {@link SchemaContentProvider} used to read schema information.
     * @param schemaCache The {@link SchemaCache}.
     */
    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<S> schemaContentProvider,
            SchemaCache<S> schemaCache) {
        this.context = context;
        this.schemaContentProvider = schemaContentProvider;
        this.schemaCache = schemaCache;
    }

    /**
     * Attaches the provider-cleaned form of schema to the built MqlSchema and, when a cache
     * exists, records the pair so later visits can reuse it.
     */
    protected void update(S schema, AbstractMqlSchema mqlSchema) {
        S cleanedSchema = clean(schema);
        mqlSchema.setSchema(cleanedSchema);
        // The cache is keyed by the cleaned schema.
        if (schemaCache != null) {
            schemaCache.register(cleanedSchema, mqlSchema);
        }
    }

    /**
     * Creates the {@link MqlSchema} that correspond to the given schema
     * @param schema The user schema.
     * @return The built {@link MqlSchema}.
     */
    public MqlSchema buildMqlSchema(S schema) {
        return buildMqlSchema(schema, new NullProgressMonitor());
    }

    /**
     * Creates the {@link MqlSchema} that correspond to the given schema
     * @param schema The user schema.
     * @param monitor The {@link ProgressMonitor} that can be used to cancel the process.
     * @return The built {@link MqlSchema}.
     */
    public MqlSchema buildMqlSchema(S schema, ProgressMonitor monitor) {
        // The finally block pairs this beginTask with done, even when visiting throws.
        monitor.beginTask(Messages.getMessage("MqlSchema.buildSchema"), -1); //$NON-NLS-1$
        try {
            // A fresh stack and inner builder per call keep an earlier or canceled build from
            // leaking into this one.
            recordBuilding = new Stack<String>();
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(this.context);
            visitSchema(schema, monitor);

            MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();

            // When canceled, the root is still returned, but it is neither given its source schema
            // nor cached.
            if (!monitor.isCanceled()) {
                update(schema, (AbstractMqlSchema) rootMqlSchema);
            }

            return rootMqlSchema;
        } finally {
            monitor.done();
        }
    }

    /**
     * Cancellation is checked at each node, so a cancel stops the descent at the next child
     * visited. Throws MqlSchemaException when the provider recognizes no kind.
     */
    protected void visitSchema(S schema, ProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            return;
        }

        // Sequence of if is important: enum must be checked before primitive.
        if (schemaContentProvider.isRecord(schema)) {
            visitRecord(schema, monitor);
        } else if (schemaContentProvider.isArray(schema)) {
            visitArray(schema, monitor);
        } else if (schemaContentProvider.isMap(schema)) {
            visitMap(schema, monitor);
        } else if (schemaContentProvider.isChoice(schema)) {
            visitChoice(schema, monitor);
        } else if (schemaContentProvider.isEnum(schema)) {
            visitEnum(schema, monitor);
        } else if (schemaContentProvider.isPrimitive(schema)) {
            visitPrimitive(schema);
        } else if (schemaContentProvider.isUnknown(schema)) {
            visitUnknown(schema);
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported")); //$NON-NLS-1$
        }
    }

    /**
     * Unnamed schemas yield null, which turns off name lookup and recursion tracking for them.
     */
    protected String getName(S schema) {
        return schemaContentProvider.hasName(schema) ? schemaContentProvider.getName(schema) : null;
    }

    /**
     * Unnamed schemas are skipped. A later schema with the same name replaces the earlier entry.
     */
    protected void registerMqlSchema(MqlSchema mqlSchema) {
        if (!mqlSchema.hasName()) {
            return;
        }

        if (name2schema == null) {
            name2schema = new HashMap<String, MqlSchema>();
        }

        name2schema.put(mqlSchema.getName(), mqlSchema);
    }

    /**
     * Gives at most one id per name: the first call reserves it from the registry and later calls
     * return the same id, so two self-references inside record "Node" share one id.
     */
    protected String reservedId(String name) {
        if (name2id == null) {
            name2id = new HashMap<String, String>();
        }

        String id = name2id.get(name);
        if (id == null) {
            id = context.getMqlSchemaRegistry().reserveId();
            name2id.put(name, id);
        }

        return id;
    }

    protected boolean hasReservedId(String name) {
        return name2id != null && name2id.get(name) != null;
    }

    /**
     * Callers check hasReservedId first, because name2id may not exist yet.
     */
    protected String getReservedId(String name) {
        return name2id.get(name);
    }

    /**
     * The cache is consulted first, and a hit counts only if it is of the requested class.
     * Otherwise the lookup falls back to the name, where a wrong class throws.
     */
    protected <T extends MqlSchema> T getMqlSchema(S schema, Class<T> mqlSchemaClass) {
        if (schemaCache != null) {
            MqlSchema mqlSchema = schemaCache.getMqlSchema(schema);
            if (mqlSchema != null && mqlSchemaClass.isAssignableFrom(mqlSchema.getClass())) {
                return (T) mqlSchema;
            }
        }

        String schemaName = getName(schema);
        if (schemaName != null) {
            return getMqlSchema(schemaName, mqlSchemaClass);
        }

        return null;
    }

    /**
     * A name bound to a schema of another kind is reported as an error rather than treated as a
     * miss.
     */
    protected <T extends MqlSchema> T getMqlSchema(String name, Class<T> mqlSchemaClass) {
        if (name2schema != null && name != null) {
            MqlSchema mqlSchema = name2schema.get(name);
            if (mqlSchema != null) {
                if (mqlSchemaClass.isAssignableFrom(mqlSchema.getClass())) {
                    return (T) mqlSchema;
                }
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.namedSchemaNotOfType", name, mqlSchemaClass.getName())); //$NON-NLS-1$
            }
        }

        return null;
    }

    /**
     * Only named records are pushed. The returned flag tells the caller whether it must pop.
     */
    protected boolean startRecordBuilding(S schema) {
        String recordName = getName(schema);
        if (recordName != null) {
            recordBuilding.push(recordName);
            return true;
        }

        return false;
    }

    protected void finishRecordBuilding() {
        recordBuilding.pop();
    }

    /**
     * Anonymous records never count as building, so their recursion cannot be detected here.
     */
    protected boolean isRecordAlreadyBuilding(S schema) {
        String recordName = getName(schema);
        return recordName != null && recordBuilding.contains(recordName);
    }

    protected RecordMqlSchema getRecordMqlSchema(S schema) {
        return getMqlSchema(schema, RecordMqlSchema.class);
    }

    protected void visitRecord(S schema, ProgressMonitor monitor) {
        RecordMqlSchema recordMqlSchema = getRecordMqlSchema(schema);

        if (recordMqlSchema != null) {
            mqlSchemaBuilder.visitSchema(recordMqlSchema);
        } else {
            String recordName = getName(schema);
            boolean alreadyBuilding = isRecordAlreadyBuilding(schema);
            // A record already on the stack is referenced by id instead of being entered again,
            // which would otherwise recurse forever.
            if (alreadyBuilding) {
                String reservedId = this.reservedId(recordName);
                mqlSchemaBuilder.visitRef(reservedId);
            } else {
                mqlSchemaBuilder.enterRecord(recordName);
                boolean registered = startRecordBuilding(schema);

                for (String fieldName : schemaContentProvider.getFieldNames(schema)) {
                    boolean optionalField = schemaContentProvider.isOptionalField(schema, fieldName);

                    String dsqlFieldName = schemaContentProvider.getDsqlFieldName(schema, fieldName);
                    String originalFieldName = schemaContentProvider.getOriginalFieldName(schema, fieldName);

                    // A provider-supplied DSQL name that differs from the field name wins. For
                    // example, field "a-b" with DSQL name "a_b" gives "a_b"; with no DSQL name it
                    // stays "a-b".
                    String mqlSchemaFieldName = dsqlFieldName != null && !dsqlFieldName.equals(fieldName) ? dsqlFieldName : fieldName;
                    mqlSchemaBuilder.enterField(mqlSchemaFieldName, originalFieldName, optionalField);
                    S fieldSchema = schemaContentProvider.getFieldSchema(schema, fieldName);

                    if (fieldSchema != null) {
                        visitSchema(fieldSchema, monitor);
                    } else {
                        // A field with no schema aborts the whole build.
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName)); //$NON-NLS-1$
                    }

                    mqlSchemaBuilder.exitField();
                }

                // Popped before exitRecord, so a later sibling record with the same name is not
                // taken as recursive.
                if (registered) {
                    this.finishRecordBuilding();
                }

                recordMqlSchema = mqlSchemaBuilder.exitRecord();
                // An id exists only if a self-reference was met while building. Registering it
                // binds those refs to the finished record.
                if (hasReservedId(recordName)) {
                    context.getMqlSchemaRegistry().register(this.getReservedId(recordName), recordMqlSchema);
                }
                this.update(schema, recordMqlSchema);
            }

            // Register the record schema so that it can be found by its name.
            if (!alreadyBuilding) {
                // Skipped in the reference case, since only a ref was emitted there and
                // recordMqlSchema may be a cached schema or null.
                this.registerMqlSchema(recordMqlSchema);
            }
        }
    }

    protected ArrayMqlSchema getArrayMapSchema(S schema) {
        return getMqlSchema(schema, ArrayMqlSchema.class);
    }

    /**
     * The element schema is visited between enterArray and exitArray, so it becomes the array's
     * element type.
     */
    protected void visitArray(S schema, ProgressMonitor monitor) {
        ArrayMqlSchema arrayMqlSchema = getArrayMapSchema(schema);

        if (arrayMqlSchema != null) {
            mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        } else {
            mqlSchemaBuilder.enterArray();
            this.visitSchema(schemaContentProvider.getElementType(schema), monitor);
            arrayMqlSchema = mqlSchemaBuilder.exitArray();
            this.update(schema, arrayMqlSchema);
            this.registerMqlSchema(arrayMqlSchema);
        }
    }

    /**
     * A map is modelled as an array of records with a string "key" field and a "value" field of
     * the map's value type.
     */
    protected void visitMap(S schema, ProgressMonitor monitor) {
        ArrayMqlSchema mapMqlSchema = getArrayMapSchema(schema);

        if (mapMqlSchema != null) {
            mqlSchemaBuilder.visitSchema(mapMqlSchema);
        } else {
            mqlSchemaBuilder.enterArray();

            // Builds the map entry schema (key string, value <valueType>) as an array of records.
            mqlSchemaBuilder.enterRecord();
            mqlSchemaBuilder.enterField("key", null, false);
            mqlSchemaBuilder.visitPrimitive(SchemaType.STRING);
            mqlSchemaBuilder.exitField();
            mqlSchemaBuilder.enterField("value", null, false);
            visitSchema(schemaContentProvider.getValueType(schema), monitor);
            mqlSchemaBuilder.exitField();
            RecordMqlSchema entrySchema = mqlSchemaBuilder.exitRecord();

            // The entry record is tied to the provider's map-entry schema, so it is cached under
            // that schema as well.
            S mapEntrySchema = schemaContentProvider.getMapEntrySchema(schema);
            update(mapEntrySchema, entrySchema);

            mapMqlSchema = mqlSchemaBuilder.exitArray();
            // This flag marks the array as map entries, which sets it apart from a plain array of
            // records.
            mapMqlSchema.setMapEntries(true);
            update(schema, mapMqlSchema);
            this.registerMqlSchema(mapMqlSchema);
        }
    }

    protected ChoiceMqlSchema getChoiceSchema(S schema) {
        return getMqlSchema(schema, ChoiceMqlSchema.class);
    }

    /**
     * Alternatives are visited in provider order, each wrapped with its index from 0 to size - 1.
     */
    protected void visitChoice(S schema, ProgressMonitor monitor) {
        ChoiceMqlSchema choiceMqlSchema = getChoiceSchema(schema);

        if (choiceMqlSchema != null) {
            mqlSchemaBuilder.visitSchema(choiceMqlSchema);
        } else {
            mqlSchemaBuilder.enterChoice();

            int size = schemaContentProvider.getNbrOfAlternatives(schema);
            for (int i = 0; i < size; i++) {
                mqlSchemaBuilder.enterAlternative(i);
                this.visitSchema(schemaContentProvider.getAlternativeSchema(schema, i), monitor);
                mqlSchemaBuilder.exitAlternative();
            }
            choiceMqlSchema = mqlSchemaBuilder.exitChoice();
            this.update(schema, choiceMqlSchema);
            this.registerMqlSchema(choiceMqlSchema);
        }
    }

    /**
     * Enums skip the cache lookup and name registration. The symbol type is visited first, then
     * each symbol in order, and the cleaned schema is attached without being cached.
     */
    protected void visitEnum(S schema, ProgressMonitor monitor) {
        String enumName = schemaContentProvider.getName(schema);
        mqlSchemaBuilder.enterEnum(enumName);
        this.visitSchema(schemaContentProvider.getSymbolType(schema), monitor);

        List<String> symbols = schemaContentProvider.getSymbols(schema);
        for (String symbol : symbols) {
            mqlSchemaBuilder.visitEnumSymbol(symbol);
        }

        EnumMqlSchema enumMqlSchema = mqlSchemaBuilder.exitEnum();
        enumMqlSchema.setSchema(this.clean(schema));
    }

    /**
     * A scale is set only on decimal schemas whose provider reports one. Other primitives are left
     * as built.
     */
    protected void visitPrimitive(S schema) {
        SchemaType type = schemaContentProvider.getPrimitiveType(schema);

        MqlSchema mqlSchema = mqlSchemaBuilder.visitPrimitive(type);
        if (MqlSchemaUtils.isDecimal(mqlSchema)) {
            PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
            if (primitiveMqlSchema.isDecimal() && schemaContentProvider.hasDecimalScale(schema)) {
                int scale = schemaContentProvider.getDecimalScale(schema);
                primitiveMqlSchema.setScale(scale);
            }
        }

        this.update(schema, (AbstractMqlSchema) mqlSchema);

    }

    protected void visitUnknown(S schema) {
        MqlSchema mqlSchema = mqlSchemaBuilder.visitUnknown();

        this.update(schema, (AbstractMqlSchema) mqlSchema);
    }

    protected S clean(S schema) {
        return schemaContentProvider.clean(schema);
    }

}
