/*
 * Standalone context over a single schema, used to resolve a path relative to it, as group-by key
 * lookups do for key sub-paths.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class InputSingleSchemaContext extends AbstractInputSchemaContext {

    /**
     * Useful when path is relative to mqlSchema
     */
    public InputSingleSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema) {
        super(interpreterContext, null, mqlSchema, null, false);
    }

    /**
     * Resolves the path directly against the schema through get, with checkFullPath false.
     */
    @Override
    public MqlSchema getSchema(String path) {
        return get(getMqlSchema(), getAlias(), path, false);
    }

}
