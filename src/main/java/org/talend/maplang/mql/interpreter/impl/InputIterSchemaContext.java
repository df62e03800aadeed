/*
 * Schema context for an iteration scope, holding the item schema under the iteration's alias. When
 * flagged as group iterating, as the group-by context builds it for iteration over the group name,
 * paths through the alias are redirected to the parent context. Failed lookups under the parent's
 * alias are also retried there. Otherwise it only adds its own error wording.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public class InputIterSchemaContext extends AbstractInputSchemaContext {
    
    /**
     * Set only through the five-argument constructor; the four-argument one leaves it false.
     */
    private boolean groupIteratingContext = false;

    public InputIterSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext, MqlSchema mqlSchema, String alias) {
        this(interpreterContext, parentContext, mqlSchema, alias, false);
    }

    public InputIterSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext, MqlSchema mqlSchema, String alias, boolean groupIteratingContext) {
        super(interpreterContext, parentContext, mqlSchema, alias, true);
        this.groupIteratingContext = groupIteratingContext;
    }
    
    public boolean isGroupIteratingContext() {
        return groupIteratingContext;
    }

    /**
     * Handles alias-rooted paths in a group-iterating context only. With alias item: "item"
     * returns this context's schema, and "item.name" resolves "name" on the parent. A path whose
     * first segment is not exactly the alias goes to the parent whole. Every other case returns
     * null.
     */
    @Override
    protected MqlSchema getSchemaFromContext(String path) {
        String relativePath = path;
        if (isGroupIteratingContext() && alias != null && MqlUtils.pathStartsWith(relativePath, alias)) {
            int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
            if (nextDotIndex > 0) {
                String segment = relativePath.substring(0, nextDotIndex);
                if (alias.equals(segment)) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                }
            } else if (alias.equals(relativePath)) {
                return getMqlSchema();
            }
            InputSchemaContext parentCtx = getParentContext();
            return parentCtx.getSchema(relativePath);
        }
        return null;
    }

    /**
     * Same choice as in the group-by context, with the group-by wording used when this context is
     * group iterating.
     */
    @Override
    protected String getErrorMsg(String path, SchemaPath fullPath) {
        String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path); //$NON-NLS-1$
        if (hasParentContext() && fullPath != null) {
            if (isGroupIteratingContext()) {
                errorMsg = Messages.getMessage("MqlSchema.invalidPathInGroupBy", path, fullPath.toString());
            } else {
                errorMsg = Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString());
            }
        } else {
            errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
        }
        return errorMsg;
    }

    /**
     * In a group-iterating context, a failed lookup whose path starts with the parent's alias is
     * retried on the parent; otherwise the exception is rethrown.
     */
    @Override
    protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath, boolean checkFullPath) throws MqlSchemaException {
        MqlSchema schema = null;
        try {
            schema = super.get(mqlSchema, alias, relativePath, checkFullPath);
        } catch (MqlSchemaException e) {
            if (isGroupIteratingContext() && getParentContext().hasAlias() && MqlUtils.pathStartsWith(relativePath, getParentContext().getAlias())) {
                return getParentContext().getSchema(relativePath);
            } else {
                throw e;
            }
        }
        return schema;
    }

    /**
     * Same fallback as get, tested on the path getNextPath builds from the next segment.
     */
    @Override
    protected MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, String relativePath) {
        MqlSchema schema = null;
        try {
            schema = super.next(mqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
        } catch (MqlSchemaException e) {
            String path = getNextPath(relativePath, nextOpeningSqBracketIndex, nextDotIndex);
            if (isGroupIteratingContext() && getParentContext().hasAlias() && MqlUtils.pathStartsWith(path, getParentContext().getAlias())) {
                return getParentContext().getSchema(path);
            } else {
                throw e;
            }
        }
        return schema;
    }

}
