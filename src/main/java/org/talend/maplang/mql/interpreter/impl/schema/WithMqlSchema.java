package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Provides a value with a schema.
 */
public interface WithMqlSchema {

    /**
     * Return true if the value has a schema.
     * 
     * @return true if the value has a schema
     */
    boolean hasSchema();

    /**
     * Gets the schema of this value. The value has a schema if
     * {@link WithMqlSchema#hasSchema()} returns {@code true}.
     * 
     * @return the schema
     */
    MqlSchema getSchema();

    /**
     * Sets the schema of this value.
     * 
     * @param schema the schema
     */
    void setSchema(MqlSchema schema);
}
