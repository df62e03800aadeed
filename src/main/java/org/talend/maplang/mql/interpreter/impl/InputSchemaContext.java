/*
 * Scope in the chain used to find the schema of input paths. Each context has an optional parent,
 * a schema and an alias. The enter methods create the child context for a from, unnest, join,
 * group-by or parameterized-with call scope, and getSchema resolves a path to its schema.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.IterParam;

public interface InputSchemaContext {

    public boolean hasParentContext();

    public InputSchemaContext getParentContext();

    public MqlSchema getMqlSchema();

    public boolean hasAlias();

    public String getAlias();

    public InputSchemaContext enterFromContext(IterParam iterParam);

    public InputSchemaContext enterUnnestContext(IterParam iterParam);

    public InputSchemaContext enterJoinContext(ELNode joinNode, String joinAlias, String joinPath);

    public InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String groupAs);

    public Range getIterRange();

    public MqlSchema getSchema(String path);

    public InputSchemaContext enterParameterizedWithCallContext(String parameterizedWithName, MqlSchema[] parameterSchemas);

    /**
     * Linked contexts are the extra sources combined with this one, such as a join side or further
     * iteration sources; getMixedMqlSchema gives their combined record.
     */
    public boolean hasLinkedSchemaContext();

    public int getLinkedSchemaContextSize();

    public InputSchemaContext getLinkedSchemaContext(int index);

    public MqlSchema getMixedMqlSchema();

    public boolean isGroupBy();

    public void storeOutputSchema(String path, MqlSchema schema);

}
