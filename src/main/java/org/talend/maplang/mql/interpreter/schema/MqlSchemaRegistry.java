package org.talend.maplang.mql.interpreter.schema;

/**
 * Registry of schemas by id, used to share and refer to schemas (for example recursive ones).
 */
public interface MqlSchemaRegistry {

    boolean isRegistered(String id);

    MqlSchema get(String id);

    void register(MqlSchema mqlSchema);

    /**
     * Reserves a new id, to be used later with {@link #register(String, MqlSchema)}.
     */
    String reserveId();

    /**
     * The id must come from reserveId.
     */
    void register(String reservedId, MqlSchema mqlSchema);

    /**
     * Registers the schema and the schemas it contains; with genId, schemas without an id get one.
     */
    void registerAll(MqlSchema mqlSchema, boolean genId);

    void clear();

}
