package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Two-way cache between native schemas (of class S) and the MqlSchemas built from or for them.
 */
public interface SchemaCache<S> {

    void register(S schema, MqlSchema mqlSchema);

    MqlSchema getMqlSchema(S schema);

    S getSchema(MqlSchema mqlSchema);

    void clearSchemaCache();

}
