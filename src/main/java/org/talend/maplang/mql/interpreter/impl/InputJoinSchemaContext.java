/*
 * Schema context for a join: it takes the master's parent, schema and alias, so it stands in for
 * the master. It reports the join side as its single linked context, from which getMixedMqlSchema
 * builds a mixed record.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class InputJoinSchemaContext extends AbstractInputSchemaContext {

    private InputSchemaContext joinSchemaContext;

    public InputJoinSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext masterContext, InputSchemaContext joinContext) {
        super(interpreterContext, masterContext.getParentContext(), masterContext.getMqlSchema(), masterContext.getAlias(), true);
        joinSchemaContext = joinContext;
    }

    public boolean hasJoinSchemaContext() {
        return joinSchemaContext != null;
    }

    public InputSchemaContext getJoinSchemaContext() {
        return joinSchemaContext;
    }

    @Override
    public boolean hasLinkedSchemaContext() {
        return hasJoinSchemaContext();
    }

    @Override
    public int getLinkedSchemaContextSize() {
        return joinSchemaContext != null ? 1 : 0;
    }

    @Override
    public InputSchemaContext getLinkedSchemaContext(int index) {
        // Index 0 is the join side; any other index, or a missing join, gives null rather than an
        // exception.
        return index == 0 ? joinSchemaContext : null;
    }

    @Override
    public MqlSchema getMixedMqlSchema() {
        if (joinSchemaContext != null) {
            return buildMixRecordSchema(this);
        }
        return super.getMixedMqlSchema();
    }

}
