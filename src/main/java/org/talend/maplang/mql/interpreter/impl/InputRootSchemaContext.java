/*
 * Top of the context chain: wraps the input schema with no parent and no alias, passing false as
 * the base constructor's last flag.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class InputRootSchemaContext extends AbstractInputSchemaContext {

    public InputRootSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema) {
        super(interpreterContext, null, mqlSchema, null, false);
    }

}
