/*
 * Infers an MqlSchema from a stream of nested enter/exit events, one pair per record, field,
 * array, enum, primitive value, unknown value, choice, alternative or prebuilt schema. The
 * innermost open node is held in currentSchema and every enclosing node on schemaStack, so each
 * enter must be closed by the exit of the same kind, in reverse order; most exits check the kind
 * and throw MqlSchemaException on a mismatch. The first enter made with no open node sets
 * rootSchema. In LIMITED mode, the default, each new child schema is written into its holder
 * (field, array item slot or alternative), so repeated events refine one shared tree. In FULL mode
 * holders are left unchanged, and exiting a record, array, enum, choice or primitive instead
 * merges the child into its parent through a lazily built merge strategy.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Stack;
import java.util.function.Supplier;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * No method clears rootSchema, currentSchema or the stack, so state from earlier events carries
 * into later ones; for example, a second top-level enterArray reuses the first root array instead
 * of starting a new one.
 */
public class InternalMqlSchemaBuilder {

    /**
     * Passed to every RecordMqlSchema, RefMqlSchema and merge strategy this builder creates.
     */
    private MqlInterpreterContext context;

    /**
     * Set by a top-level enter, meaning one made while currentSchema is null; getRootMqlSchema
     * reads it.
     */
    private InternalMqlSchema rootSchema;

    /**
     * Enclosing open nodes, outermost at the bottom; the current node itself is never on the
     * stack, which is why afterExit pops the parent rather than the node being closed.
     */
    private Stack<InternalMqlSchema> schemaStack = new Stack<>();

    /**
     * Null before the first enter and again after the root node is exited; exits use null to skip
     * merging at top level.
     */
    private InternalMqlSchema currentSchema;

    /**
     * Built on first use by getMergeStrategy and read only by FULL-mode merges at exit time.
     */
    private MqlSchemaMergeStrategy mergeStrategy;

    /**
     * Read at each decision, so a setMode call between events changes how later events are
     * handled.
     */
    private MqlSchemaBuilderMode mode;

    public InternalMqlSchemaBuilder(MqlInterpreterContext context) {
        // LIMITED is the default, so holders are filled in place unless FULL is requested.
        this(context, MqlSchemaBuilderMode.LIMITED);
    }

    public InternalMqlSchemaBuilder(MqlInterpreterContext context, MqlSchemaBuilderMode mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setMode(MqlSchemaBuilderMode mode) {
        this.mode = mode;
    }

    public MqlSchemaBuilderMode getMode() {
        return mode;
    }

    protected boolean isFullMode() {
        return mode.isFull();
    }

    protected boolean isLimitedMode() {
        return mode.isLimited();
    }

    protected MqlSchemaMergeStrategy getMergeStrategy() {
        // Lazy creation means a builder that never merges in FULL mode never builds a strategy.
        if (mergeStrategy == null) {
            mergeStrategy = new MqlSchemaMergeStrategy(context);
        }
        return mergeStrategy;
    }

    public MqlSchema getRootMqlSchema() {
        // In LIMITED mode this is the whole inferred tree, because every child was stored in its
        // holder as it was entered.
        return rootSchema.getSchema();
    }

    /**
     * Adapts an array's item slot to the WithMqlSchema shape, so getAndSetSchema treats array
     * items exactly like fields and alternatives; every call goes straight to the given array.
     */
    protected WithMqlSchema withMqlSchema(ArrayMqlSchema arraySchema) {
        return new WithMqlSchema() {

            @Override
            public void setSchema(MqlSchema schema) {
                arraySchema.setItemSchema(schema);
            }

            @Override
            public boolean hasSchema() {
                return arraySchema.hasItemSchema();
            }

            @Override
            public MqlSchema getSchema() {
                return arraySchema.getItemSchema();
            }
        };
    }

    /**
     * Suppliers defer construction, so getAndSetSchema builds a new schema only when the holder
     * has none, holds a NULL schema, or, in FULL mode, holds a schema of another kind.
     */
    protected Supplier<RecordMqlSchema> recordSupplier(String name) {
        return new Supplier<RecordMqlSchema>() {

            @Override
            public RecordMqlSchema get() {
                return new RecordMqlSchema(name, context);
            }
        };
    }

    protected Supplier<ArrayMqlSchema> arraySupplier(String name) {
        return new Supplier<ArrayMqlSchema>() {

            @Override
            public ArrayMqlSchema get() {
                return new ArrayMqlSchema(name);
            }
        };
    }

    protected Supplier<ChoiceMqlSchema> choiceSupplier(String name) {
        return new Supplier<ChoiceMqlSchema>() {

            @Override
            public ChoiceMqlSchema get() {
                return new ChoiceMqlSchema(name);
            }
        };
    }

    protected Supplier<EnumMqlSchema> enumSupplier(String name) {
        return new Supplier<EnumMqlSchema>() {

            @Override
            public EnumMqlSchema get() {
                return new EnumMqlSchema(name);
            }
        };
    }

    /**
     * Resolves the schema to enter under a holder. If the holder is empty, a new schema is built
     * and, in LIMITED mode, stored. If the holder has a NULL schema, a new one replaces it in
     * LIMITED mode. If the holder has a different kind, a new schema is built only in FULL mode,
     * otherwise it throws. If the holder has the same kind, the existing schema is returned, so
     * later fields or items accumulate into it.
     */
    protected <T extends MqlSchema> T getAndSetSchema(WithMqlSchema schemaHolder, Supplier<T> supplier, MqlSchema.SchemaType type) {
        T mqlSchema = null;
        if (schemaHolder.hasSchema()) {
            MqlSchema schema = schemaHolder.getSchema();
            if (schema.getSchemaType() == MqlSchema.SchemaType.NULL) {
                mqlSchema = supplier.get();
                if (isLimitedMode()) {
                    // A NULL schema means a null was seen earlier under this holder, so the real
                    // type now takes its place.
                    schemaHolder.setSchema(mqlSchema); //replace NullMqlSchema by target type
                }
                // The earlier null means the value can be absent, so a field holder is marked
                // optional. The check only affects field holders, because alternatives and array
                // item slots are also passed in here.
                if (schemaHolder instanceof MqlSchemaField) {
                    ((MqlSchemaField) schemaHolder).setOptional(true);
                }
            } else if (schema.getSchemaType() != type) {
                //must be in full mode
                if (!isFullMode()) {
                    // LIMITED mode keeps a single schema per holder, so a second kind (for example
                    // an array where a record was seen) cannot be represented.
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                }
                // In FULL mode the fresh schema is not stored in the holder; it is merged into the
                // parent when the matching exit runs.
                mqlSchema = supplier.get();
            } else {
                // Same kind: reuse the stored schema so that this occurrence extends it rather
                // than replacing it.
                mqlSchema = (T) schema;
            }
        } else {
            mqlSchema = supplier.get();
            if (isLimitedMode()) {
                schemaHolder.setSchema(mqlSchema);
            }
        }
        return mqlSchema;
    }

    /**
     * Each kind comes as a pair of overloads: one takes a field or alternative as the holder, and
     * one takes an array and wraps its item slot with withMqlSchema.
     */
    protected RecordMqlSchema getAndSetRecordSchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, recordSupplier(name), MqlSchema.SchemaType.RECORD);
    }

    protected RecordMqlSchema getAndSetRecordSchema(String name, ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), recordSupplier(name), MqlSchema.SchemaType.RECORD);
    }

    protected ArrayMqlSchema getAndSetArraySchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, arraySupplier(name), MqlSchema.SchemaType.ARRAY);
    }

    protected ArrayMqlSchema getAndSetArraySchema(String name, ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), arraySupplier(name), MqlSchema.SchemaType.ARRAY);
    }

    protected ChoiceMqlSchema getAndSetChoiceSchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, choiceSupplier(name), MqlSchema.SchemaType.CHOICE);
    }

    protected ChoiceMqlSchema getAndSetChoiceSchema(String name, ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), choiceSupplier(name), MqlSchema.SchemaType.CHOICE);
    }

    protected EnumMqlSchema getAndSetEnumSchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, enumSupplier(name), MqlSchema.SchemaType.ENUM);
    }

    protected EnumMqlSchema getAndSetEnumSchema(String name, ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), enumSupplier(name), MqlSchema.SchemaType.ENUM);
    }

    public void enterRecord() {
        enterRecord(null);
    }

    /**
     * Opens a record at top level, under a field, as an array item, or as an alternative; any
     * other open node is rejected.
     */
    public void enterRecord(String name) {
        RecordMqlSchema recordMqlSchema = null;
        if (currentSchema == null) {
            // At top level a new record always becomes the root and replaces any earlier root;
            // enterArray behaves differently and reuses an existing root array.
            recordMqlSchema = new RecordMqlSchema(name, context);
            rootSchema = newInternalSchema(recordMqlSchema);
        } else if (currentSchema.isField()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getAlternative());
        } else {
            //must be a record field, array or multi-choice schema
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        //update stack
        afterEnterSchema(recordMqlSchema);
    }

    /**
     * Closes the current record and returns it. In FULL mode it merges the record into the
     * enclosing node, unless the record was the root.
     */
    public RecordMqlSchema exitRecord() {
        if (!currentSchema.isRecord()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        RecordMqlSchema newRecord = afterExit().getRecord();
        // A null currentSchema after afterExit means the root itself was closed, so there is no
        // parent to merge into.
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newRecord, getMergeStrategy());
        }
        return newRecord;
    }

    /**
     * Opens a field of the current record, which must be open. Fields are matched by name, so a
     * field seen again is reused, and originalName and optional apply only when the field is first
     * created. An existing field's optional flag can later be raised by a null value, but never
     * lowered here.
     */
    public void enterField(String name, String originalName, boolean optional) {
        if (currentSchema != null && currentSchema.isRecord()) {
            RecordMqlSchema recordMqlSchema = currentSchema.getRecord();
            MqlSchemaField field = recordMqlSchema.getField(name);
            if (field == null) {
                field = new MqlSchemaField(name, originalName);
                field.setOptional(optional);
                recordMqlSchema.addField(field);
            }
            // The field becomes the current node, so the next enter supplies or refines its
            // schema.
            afterEnterField(field);
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
    }

    /**
     * Returns the field without merging; the field's content was already stored or merged when its
     * child exited.
     */
    public MqlSchemaField exitField() {
        if (!currentSchema.isField()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getField();
    }

    public void enterArray() {
        enterArray(null);
    }

    /**
     * Opens an array at top level, under a field, as an array item, or as an alternative.
     */
    public void enterArray(String name) {
        ArrayMqlSchema arrayMqlSchema = null;
        if (currentSchema == null) {
            // With no root yet, the array becomes the root; with an existing root array, every
            // later top-level array shares its item schema.
            if (rootSchema == null) {
                arrayMqlSchema = new ArrayMqlSchema(name);
                rootSchema = newInternalSchema(arrayMqlSchema);
            } else {
                //reuse the existing root array schema
                if (!rootSchema.isArray()) {
                    // A root of another kind cannot be combined with a top-level array.
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                }
                arrayMqlSchema = rootSchema.getArray();
            }
        } else if (currentSchema.isField()) {
            arrayMqlSchema = getAndSetArraySchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            arrayMqlSchema = getAndSetArraySchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            arrayMqlSchema = getAndSetArraySchema(name, currentSchema.getAlternative());
        } else {
            //must be a record field, array or multi-choice schema
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(arrayMqlSchema);
    }

    /**
     * Closes the current array, first giving an empty array a NULL item schema, then merges it in
     * FULL mode.
     */
    public ArrayMqlSchema exitArray() {
        if (!currentSchema.isArray()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        ArrayMqlSchema arrayMqlSchema = currentSchema.getArray();
        // No element was entered. The NULL item is a placeholder, and the NULL-replacement
        // branches swap it for the first real element type seen in a later occurrence. A copy is
        // used so the shared constant is never changed through this array.
        if (!arrayMqlSchema.hasItemSchema()) {
            //initialize a null schema to represent an empty array
            arrayMqlSchema.setItemSchema(MqlSchemaConstants.NULL_SCHEMA.copy());
        }
        ArrayMqlSchema newArray = afterExit().getArray();
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newArray, getMergeStrategy());
        }
        return newArray;
    }

    /**
     * Opens an enum wherever a record may be opened; symbols and the symbol type are then added
     * while it is current.
     */
    public void enterEnum(String name) {
        EnumMqlSchema enumMqlSchema = null;
        if (currentSchema == null) {
            enumMqlSchema = new EnumMqlSchema(name);
            rootSchema = newInternalSchema(enumMqlSchema);
        } else if (currentSchema.isField()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getAlternative());
        } else {
            //must be a record field, array or multi-choice schema
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(enumMqlSchema);
    }

    /**
     * Closes the current enum and merges it into the parent in FULL mode, as for records.
     */
    public EnumMqlSchema exitEnum() {
        if (!currentSchema.isEnum()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        EnumMqlSchema newEnum = afterExit().getEnum();
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newEnum, getMergeStrategy());
        }
        return newEnum;
    }

    /**
     * Only valid while an enum is the innermost node; the symbol goes straight into that enum in
     * both modes.
     */
    public void visitEnumSymbol(String symbol) {
        if (!currentSchema.isEnum()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        EnumMqlSchema enumMqlSchema = currentSchema.getEnum();
        enumMqlSchema.addSymbol(symbol);
    }

    private MqlSchema.SchemaType getPrimitiveType(Object value) {
        return MqlSchemaUtils.getTypeFromValue(value);
    }

    /**
     * Derives the schema type from the runtime value through MqlSchemaUtils, then follows the
     * typed path.
     */
    public void enterPrimitive(Object value) {
        MqlSchema.SchemaType valueType = getPrimitiveType(value);
        enterPrimitive(valueType);
    }

    /**
     * Returns the combined type from MqlSchemaUtils.arithmeticOp when both types are numeric, and
     * null otherwise. Callers read null as "no widening possible" and fall back to their own
     * equality checks.
     */
    protected MqlSchema.SchemaType updatePrimitiveTypeIfPossible(PrimitiveMqlSchema primitiveMqlSchema,
            MqlSchema.SchemaType newType) {
        MqlSchema.SchemaType primitiveType = primitiveMqlSchema.getSchemaType();
        if (primitiveType.isNumeric() && newType.isNumeric()) {
            return MqlSchemaUtils.arithmeticOp(primitiveType, newType);
        }
        return null;
    }

    /**
     * True only when the two types differ and neither is NULL. For a stored type A and a new type
     * B with A != B it is true; for A and NULL it is false, because NULL only makes a value
     * optional.
     */
    protected boolean isMultiChoicePrimitive(PrimitiveMqlSchema primitiveMqlSchema, MqlSchema.SchemaType newType) {
        MqlSchema.SchemaType primitiveType = primitiveMqlSchema.getSchemaType();
        return (primitiveType != newType && !primitiveType.isNull() && !newType.isNull());
    }

    /**
     * Enters a primitive value of the given type, reconciling it with whatever the current holder
     * already has. Null values never change an existing holder schema. Numeric types may widen in
     * LIMITED mode. Conflicting kinds are allowed only in FULL mode, except for enum symbols,
     * which reject them in both modes.
     */
    public void enterPrimitive(MqlSchema.SchemaType type) {
        PrimitiveMqlSchema primitiveMqlSchema = null;
        if (currentSchema == null) {
            primitiveMqlSchema = new PrimitiveMqlSchema(type);
            rootSchema = newInternalSchema(primitiveMqlSchema);
        } else if (currentSchema.isField()) {
            MqlSchemaField field = currentSchema.getField();
            if (field.hasSchema()) {
                MqlSchema fieldSchema = field.getSchema();
                // A null value keeps the field's existing schema, of any kind, and only marks the
                // field optional. That schema is entered as is, which is why exitPrimitive with a
                // NULL type skips its primitive check.
                if (type.isNull()) {
                    // set optional to true if value is null
                    field.setOptional(true);
                    afterEnterSchema(fieldSchema);
                    // Returns early because afterEnterSchema has already run for this branch.
                    return;
                }
                // A structured field schema (such as a record) cannot also hold a primitive in
                // LIMITED mode; in FULL mode the primitive is merged at exit instead.
                if (!fieldSchema.getSchemaType().isPrimitive()) {
                    //must be in full mode
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                    }
                    primitiveMqlSchema = new PrimitiveMqlSchema(type);
                } else if (fieldSchema.getSchemaType() == MqlSchema.SchemaType.NULL) {
                    //replace null schema by primitive schema for target type
                    primitiveMqlSchema = new PrimitiveMqlSchema(type);
                    if (isLimitedMode()) {
                        field.setSchema(primitiveMqlSchema);
                    }
                    // Set in both modes: the NULL schema proves a null was seen before this value.
                    field.setOptional(true);
                } else {
                    // In LIMITED mode the field keeps one primitive type. Numeric types widen to a
                    // combined type, a different non-null type throws, and a same or NULL type
                    // keeps the stored schema.
                    if (isLimitedMode()) {
                        PrimitiveMqlSchema fieldPrimitiveMqlSchema = (PrimitiveMqlSchema) fieldSchema;
                        MqlSchema.SchemaType updatedType = updatePrimitiveTypeIfPossible(fieldPrimitiveMqlSchema, type);
                        if (updatedType != null) {
                            if (updatedType.isDecimal()) {
                                // Integer.MAX_VALUE marks "no scale to carry over". For example, a
                                // decimal field with scale 2 that widens to a decimal type gets a
                                // new schema with scale 2, while a field with no defined scale
                                // gets none.
                                int previousScale = Integer.MAX_VALUE;
                                if (fieldPrimitiveMqlSchema.isDecimal() && fieldPrimitiveMqlSchema.isScaleDefined()) {
                                    previousScale = fieldPrimitiveMqlSchema.getScale();
                                }
                                fieldPrimitiveMqlSchema = new PrimitiveMqlSchema(updatedType);
                                if (previousScale != Integer.MAX_VALUE) {
                                    fieldPrimitiveMqlSchema.setScale(previousScale);
                                }
                            } else {
                                fieldPrimitiveMqlSchema = new PrimitiveMqlSchema(updatedType);
                            }
                        } else if (isMultiChoicePrimitive(fieldPrimitiveMqlSchema, type)) {
                            // Two distinct non-numeric primitive types under one field would need
                            // a choice, which LIMITED mode cannot build here.
                            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                        }
                        primitiveMqlSchema = fieldPrimitiveMqlSchema;
                        field.setSchema(primitiveMqlSchema);
                    } else {
                        // In FULL mode the field is left unchanged, and the new primitive is
                        // merged into it when exitPrimitive runs.
                        primitiveMqlSchema = new PrimitiveMqlSchema(type);
                    }
                }
            } else {
                //create primitive schema
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                if (isLimitedMode()) {
                    //set as field schema
                    field.setSchema(primitiveMqlSchema);
                }
            }
        } else if (currentSchema.isArray()) {
            ArrayMqlSchema parentArrayMqlSchema = currentSchema.getArray();
            if (parentArrayMqlSchema.hasItemSchema()) {
                MqlSchema itemSchema = parentArrayMqlSchema.getItemSchema();
                // As for fields, a null element leaves the item schema alone, but no optional flag
                // exists to set on an array item.
                if (type.isNull()) {
                    //donothing
                    afterEnterSchema(itemSchema);
                    return;
                }
                // A structured item schema and a primitive element can coexist only in FULL mode.
                if (!itemSchema.getSchemaType().isPrimitive()) {
                    //must be in full mode
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                    }
                    primitiveMqlSchema = new PrimitiveMqlSchema(type);
                } else {
                    PrimitiveMqlSchema parentArrayItemType = (PrimitiveMqlSchema) itemSchema;
                    if (itemSchema.getSchemaType().isNull()) {
                        //replace null schema by primitive schema
                        parentArrayItemType = new PrimitiveMqlSchema(type);
                        if (isLimitedMode()) {
                            parentArrayMqlSchema.setItemSchema(parentArrayItemType);
                        }
                    } else if (isLimitedMode() && updatePrimitiveTypeIfPossible(parentArrayItemType, type) != null) {
                        //numeric item types are widened, as for fields
                        MqlSchema.SchemaType updatedType = updatePrimitiveTypeIfPossible(parentArrayItemType, type);
                        // The item schema is replaced only when widening really changes the type.
                        // An equal combined type keeps the stored item schema, including any
                        // scale, unlike the field path, which always rebuilds.
                        if (updatedType != parentArrayItemType.getSchemaType()) {
                            parentArrayItemType = new PrimitiveMqlSchema(updatedType);
                            parentArrayMqlSchema.setItemSchema(parentArrayItemType);
                        }
                    } else if (parentArrayItemType.getSchemaType() != type) {
                        //different primitive item type - only supported in full mode
                        if (!isFullMode()) {
                            // In LIMITED mode an array holds one item type. In FULL mode a fresh
                            // primitive is used and merged at exit, and this path also handles
                            // numeric mismatches because widening is limited to LIMITED mode.
                            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                        }
                        parentArrayItemType = new PrimitiveMqlSchema(type);
                    }
                    // Either the stored item schema or the schema just built; this is what is
                    // pushed as the current node.
                    primitiveMqlSchema = parentArrayItemType;
                }
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                if (isLimitedMode()) {
                    parentArrayMqlSchema.setItemSchema(primitiveMqlSchema);
                }
            }
        } else if (currentSchema.isAlternative()) {
            MqlSchemaAlternative alternative = currentSchema.getAlternative();
            if (alternative.hasSchema()) {
                MqlSchema alternativeSchema = alternative.getSchema();
                if (type.isNull()) {
                    //donothing
                    afterEnterSchema(alternativeSchema);
                    return;
                }
                // Alternatives get no numeric widening: any type difference, including a stored
                // NULL schema, is rejected in LIMITED mode.
                if (alternativeSchema.getSchemaType() != type) {
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                    }
                    primitiveMqlSchema = new PrimitiveMqlSchema(type);
                } else {
                    primitiveMqlSchema = (PrimitiveMqlSchema) alternativeSchema;
                }
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                if (isLimitedMode()) {
                    alternative.setSchema(primitiveMqlSchema);
                }
            }
        } else if (currentSchema.isEnum()) {
            //enum <=> primitive
            EnumMqlSchema enumSchema = currentSchema.getEnum();
            // For an enum, the current node's primitive type describes its symbols. Unlike the
            // other holders, it is stored in both modes and mismatches throw even in FULL mode.
            if (enumSchema.hasSymbolSchema()) {
                MqlSchema symbolSchema = enumSchema.getSymbolSchema();
                if (!symbolSchema.getSchemaType().isPrimitive()) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                }
                //single-choice enum
                PrimitiveMqlSchema symbolPrimitiveMqlSchema = (PrimitiveMqlSchema) symbolSchema;
                MqlSchema.SchemaType updatedType = updatePrimitiveTypeIfPossible(symbolPrimitiveMqlSchema, type);
                if (updatedType != null) {
                    symbolPrimitiveMqlSchema = new PrimitiveMqlSchema(updatedType);
                } else if (isMultiChoicePrimitive(symbolPrimitiveMqlSchema, type)) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                }
                primitiveMqlSchema = symbolPrimitiveMqlSchema;
                enumSchema.setSymbolSchema(primitiveMqlSchema);
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                enumSchema.setSymbolSchema(primitiveMqlSchema);
            }
        } else {
            // Primitives cannot go directly under a record (enterField is needed first), a choice
            // (enterAlternative is needed first), or another primitive.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(primitiveMqlSchema);
    }

    public MqlSchema exitPrimitive(Object value) {
        MqlSchema.SchemaType valueType = getPrimitiveType(value);
        return exitPrimitive(valueType);
    }

    public MqlSchema exitPrimitive(MqlSchema.SchemaType type) {
        // A NULL type is exempt because a null entered under a holder pushes that holder's
        // existing schema, which may be a record, array or any other kind.
        if (!type.isNull() && !currentSchema.isPrimitive()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        // Exit-time merge mirrors the structured exits: FULL mode only, and only when a parent
        // remains open.
        MqlSchema newPrimitiveSchema = afterExit().getSchema();
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newPrimitiveSchema, getMergeStrategy());
        }
        return newPrimitiveSchema;
    }

    /**
     * Strict variant: use it only when the entered type was not NULL, since it always requires a
     * primitive current node.
     */
    public MqlSchema exitPrimitive() {
        if (!currentSchema.isPrimitive()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        MqlSchema newPrimitiveSchema = afterExit().getSchema();
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newPrimitiveSchema, getMergeStrategy());
        }
        return newPrimitiveSchema;
    }

    /**
     * Enters and exits a leaf in one call, passing the same type so a null value takes the relaxed
     * exit check.
     */
    public MqlSchema visitPrimitive(MqlSchema.SchemaType type) {
        enterPrimitive(type);
        return exitPrimitive(type);
    }

    /**
     * Enters a value of unknown type. An existing holder schema of any kind is reused as is, with
     * no kind or mode checks, so an unknown value never conflicts. A new UnknownMqlSchema is
     * stored only in an empty holder, and only in LIMITED mode, except for enum symbols.
     */
    public void enterUnknown() {
        MqlSchema mqlSchema = null;
        if (currentSchema == null) {
            mqlSchema = new UnknownMqlSchema();
            rootSchema = newInternalSchema(mqlSchema);
        } else if (currentSchema.isField()) {
            MqlSchemaField field = currentSchema.getField();
            if (field.hasSchema()) {
                mqlSchema = field.getSchema();
            } else {
                mqlSchema = new UnknownMqlSchema();
                if (isLimitedMode()) {
                    //set as field schema
                    field.setSchema(mqlSchema);
                }
            }
        } else if (currentSchema.isArray()) {
            ArrayMqlSchema parentArrayMqlSchema = currentSchema.getArray();
            if (parentArrayMqlSchema.hasItemSchema()) {
                mqlSchema = parentArrayMqlSchema.getItemSchema();
            } else {
                mqlSchema = new UnknownMqlSchema();
                if (isLimitedMode()) {
                    parentArrayMqlSchema.setItemSchema(mqlSchema);
                }
            }
        } else if (currentSchema.isAlternative()) {
            MqlSchemaAlternative alternative = currentSchema.getAlternative();
            if (alternative.hasSchema()) {
                mqlSchema = alternative.getSchema();
            } else {
                mqlSchema = new UnknownMqlSchema();
                if (isLimitedMode()) {
                    alternative.setSchema(mqlSchema);
                }
            }
        } else if (currentSchema.isEnum()) {
            //enum <=> primitive
            EnumMqlSchema enumSchema = currentSchema.getEnum();
            if (enumSchema.hasSymbolSchema()) {
                mqlSchema = enumSchema.getSymbolSchema();
            } else {
                mqlSchema = new UnknownMqlSchema();
                enumSchema.setSymbolSchema(mqlSchema);
            }
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(mqlSchema);
    }

    public MqlSchema exitUnknown() {
        // Pops whatever node is current, with no kind check and no FULL-mode merge.
        return afterExit().getSchema();
    }

    public MqlSchema visitUnknown() {
        enterUnknown();
        return exitUnknown();
    }

    public void enterChoice() {
        enterChoice(null);
    }

    /**
     * Opens a choice wherever a record may be opened; its branches are then entered with
     * enterAlternative.
     */
    public void enterChoice(String name) {
        ChoiceMqlSchema choiceSchema = null;
        if (currentSchema == null) {
            choiceSchema = new ChoiceMqlSchema(name);
            rootSchema = newInternalSchema(choiceSchema);
        } else if (currentSchema.isField()) {
            choiceSchema = getAndSetChoiceSchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            choiceSchema = getAndSetChoiceSchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            choiceSchema = getAndSetChoiceSchema(name, currentSchema.getAlternative());
        } else {
            //must be a record field, array or multi-choice schema
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        //update stack
        afterEnterSchema(choiceSchema);
    }

    /**
     * Closes the current choice and merges it into the parent in FULL mode.
     */
    public ChoiceMqlSchema exitChoice() {
        if (!currentSchema.isChoice()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        ChoiceMqlSchema newChoice = afterExit().getChoice();
        if (isFullMode() && currentSchema != null) {
            currentSchema.updateSchema(newChoice, getMergeStrategy());
        }
        return newChoice;
    }

    /**
     * Alternatives are keyed by index, so repeating an index reuses that branch and its schema
     * instead of adding another.
     */
    public void enterAlternative(int index) {
        if (currentSchema != null && currentSchema.isChoice()) {
            ChoiceMqlSchema choiceMqlSchema = currentSchema.getChoice();
            MqlSchemaAlternative alternative = choiceMqlSchema.getAlternative(index);
            if (alternative == null) {
                alternative = new MqlSchemaAlternative(index);
                choiceMqlSchema.addAlternative(alternative);
            }
            afterEnterAlternative(alternative);
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
    }

    /**
     * Returns the alternative without merging; its content was handled when its child schema
     * exited.
     */
    public MqlSchemaAlternative exitAlternative() {
        if (!currentSchema.isAlternative()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getAlternative();
    }

    /**
     * Places a prebuilt schema in the current holder. An empty holder takes it (stored in LIMITED
     * mode). A holder of the same kind keeps its own schema in LIMITED mode and ignores the given
     * one. A different kind is accepted only in FULL mode. Enums and other non-holder nodes are
     * rejected.
     */
    public void enterSchema(MqlSchema schema) {
        MqlSchema mqlSchema = null;
        if (currentSchema == null) {
            mqlSchema = schema;
            // At top level the given schema itself becomes the root, replacing any earlier root.
            rootSchema = newInternalSchema(mqlSchema);
        } else if (currentSchema.isField()) {
            MqlSchemaField field = currentSchema.getField();
            if (field.hasSchema()) {
                MqlSchema fieldSchema = field.getSchema();
                if (fieldSchema.getSchemaType() != schema.getSchemaType()) {
                    //must be in full mode
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                    }
                    mqlSchema = schema;
                } else if (isFullMode()) {
                    // In FULL mode the given schema is entered even when the kinds match, leaving
                    // the holder's schema unchanged.
                    mqlSchema = schema;
                } else {
                    //donothing
                    mqlSchema = fieldSchema;
                }
            } else {
                mqlSchema = schema;
                if (isLimitedMode()) {
                    //set as field schema
                    field.setSchema(mqlSchema);
                }
            }
        } else if (currentSchema.isArray()) {
            ArrayMqlSchema parentArrayMqlSchema = currentSchema.getArray();
            if (parentArrayMqlSchema.hasItemSchema()) {
                MqlSchema itemSchema = parentArrayMqlSchema.getItemSchema();
                if (itemSchema.getSchemaType() != schema.getSchemaType()) {
                    //must be in full mode
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                    }
                    mqlSchema = schema;
                } else if (isFullMode()) {
                    mqlSchema = schema;
                } else {
                    //donothing
                    mqlSchema = itemSchema;
                }
            } else {
                mqlSchema = schema;
                if (isLimitedMode()) {
                    parentArrayMqlSchema.setItemSchema(mqlSchema);
                }
            }
        } else if (currentSchema.isAlternative()) {
            MqlSchemaAlternative alternative = currentSchema.getAlternative();
            if (alternative.hasSchema()) {
                MqlSchema alternativeSchema = alternative.getSchema();
                if (alternativeSchema.getSchemaType() != schema.getSchemaType()) {
                    //must be in full mode
                    if (!isFullMode()) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                    }
                    mqlSchema = schema;
                } else if (isFullMode()) {
                    mqlSchema = schema;
                } else {
                    //donothing
                    mqlSchema = alternativeSchema;
                }
            } else {
                mqlSchema = schema;
                if (isLimitedMode()) {
                    alternative.setSchema(mqlSchema);
                }
            }
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(mqlSchema);
    }

    /**
     * Unlike the other exits, this neither checks the kind nor merges in FULL mode.
     */
    public MqlSchema exitSchema() {
        return afterExit().getSchema();
    }

    public MqlSchema visitSchema(MqlSchema schema) {
        enterSchema(schema);
        return exitSchema();
    }

    /**
     * Wraps the reference id in a RefMqlSchema and handles it as a prebuilt leaf schema, so in
     * LIMITED mode it fills an empty holder or is ignored next to an existing schema of the same
     * kind.
     */
    public MqlSchema visitRef(String refId) {
        RefMqlSchema refSchema = new RefMqlSchema(context, refId);
        return visitSchema(refSchema);
    }

    /**
     * Pushes the node being left (if any) before replacing it, keeping the rule that the stack
     * holds only enclosing nodes.
     */
    private void afterEnterSchema(MqlSchema mqlSchema) {
        if (currentSchema != null) {
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(mqlSchema);
    }

    private void afterEnterField(MqlSchemaField field) {
        if (currentSchema != null) {
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(field);
    }

    private void afterEnterAlternative(MqlSchemaAlternative alternative) {
        if (currentSchema != null) {
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(alternative);
    }

    /**
     * Returns the closed node and makes its parent current. An empty stack means the root was
     * closed, so currentSchema becomes null.
     */
    private InternalMqlSchema afterExit() {
        InternalMqlSchema internalSchema = currentSchema;
        if (schemaStack.isEmpty()) {
            currentSchema = null;
        } else {
            currentSchema = schemaStack.pop();
        }
        return internalSchema;
    }

    /**
     * The three overloads wrap a schema, a field or an alternative so the stack can hold all node
     * kinds, with the is/get methods telling them apart.
     */
    private InternalMqlSchema newInternalSchema(MqlSchema schema) {
        return new InternalMqlSchema(schema);
    }

    private InternalMqlSchema newInternalSchema(MqlSchemaField field) {
        return new InternalMqlSchema(field);
    }

    private InternalMqlSchema newInternalSchema(MqlSchemaAlternative alternative) {
        return new InternalMqlSchema(alternative);
    }

}
