/*
 * Lets an expression node carry a readable, replaceable MQL schema.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public interface ELNodeWithMqlSchema {
    MqlSchema getMqlSchema();

    void setMqlSchema(MqlSchema schema);
}
