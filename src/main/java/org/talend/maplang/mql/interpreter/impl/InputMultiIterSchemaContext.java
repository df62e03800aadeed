/*
 * Schema context for several iteration sources at once: it takes the master's parent, schema and
 * alias, and lists the other sources as linked contexts, whose records getMixedMqlSchema mixes
 * with the master's.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class InputMultiIterSchemaContext extends AbstractInputSchemaContext {

    private List<InputSchemaContext> extraSchemaContexts;

    public InputMultiIterSchemaContext(MqlInterpreterContext interpreterContext,
            InputSchemaContext masterContext, List<InputSchemaContext> extraContexts) {
        super(interpreterContext, masterContext.getParentContext(), masterContext.getMqlSchema(),
                masterContext.getAlias(), true);
        // Copied so that addExtraSchemaContext never changes the caller's list.
        extraSchemaContexts = new ArrayList<InputSchemaContext>(extraContexts);
    }

    public void addExtraSchemaContext(InputSchemaContext extraContext) {
        extraSchemaContexts.add(extraContext);
    }

    @Override
    public boolean hasLinkedSchemaContext() {
        return !extraSchemaContexts.isEmpty();
    }

    @Override
    public int getLinkedSchemaContextSize() {
        return extraSchemaContexts.size();
    }

    @Override
    public InputSchemaContext getLinkedSchemaContext(int index) {
        // Unlike the join context, an index out of range throws IndexOutOfBoundsException from the
        // list.
        return extraSchemaContexts.get(index);
    }

    @Override
    public MqlSchema getMixedMqlSchema() {
        if (!this.extraSchemaContexts.isEmpty()) {
            return buildMixRecordSchema(this);
        }
        return super.getMixedMqlSchema();
    }

}
