/*
 * Schema context for a group-by scope. It reuses the parent's schema and alias and types each
 * group-by key by evaluating its expression against the parent. When the group is named, it
 * exposes that name as an array whose items are the parent's record, or the mixed record of a join
 * or multi-source parent. getSchemaFromContext answers paths rooted at the group name or matching
 * a key's path, variable or alias. When get or next fails inside a named group, a path under the
 * parent's alias is retried on the parent.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;
import org.talend.maplang.mql.parser.model.IterParam;

public class InputGroupBySchemaContext extends AbstractInputSchemaContext {

    /**
     * Array schema for the named group, built once in the constructor; it is null without groupAs,
     * and each use sits behind a groupAs check.
     */
    private MqlSchema groupSchema;

    /**
     * Created lazily on the first registered key, so it stays null when the key list is empty.
     */
    private GroupKeySchemas groupKeySchemas;

    /**
     * Name under which the grouped records are visible; when null, getSchemaFromContext resolves
     * only key paths.
     */
    private String groupAs;

    public InputGroupBySchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext, List<GroupByKey> groupByKeys, String groupAs) {
        super(interpreterContext, parentContext, parentContext.getMqlSchema(), parentContext.getAlias(), true);
        // Each key expression is typed against the parent context, and the resulting schema is
        // stored with the key's path, variable and alias.
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, parentContext);
        evalType.setDslContent(interpreterContext.getDslContent());
        for (GroupByKey groupByKey : groupByKeys) { // iterate over all group by keys
            MqlSchema groupKeySchema = (MqlSchema) groupByKey.getGroupByExprNode().accept(evalType);
            registerGroupKeySchema(groupByKey, groupKeySchema);
        } // next group by key
        // buildGroupSchema reads only the parent context and this context's schema, so it can run
        // before groupAs is assigned.
        if (groupAs != null) {
            groupSchema = buildGroupSchema(); // array(record(parentContext))
        }
        this.groupAs = groupAs;
    }

    @Override
    public boolean isGroupBy() {
        return true;
    }

    private void registerGroupKeySchema(GroupByKey key, MqlSchema schema) {
        if (groupKeySchemas == null) {
            groupKeySchemas = new GroupKeySchemas();
        }
        groupKeySchemas.register(key, schema);
    }

    /**
     * When the parent links other contexts, items are the mixed record of all of them, so a group
     * holds the combined fields; otherwise items are the schema taken from the parent in the super
     * call.
     */
    private MqlSchema buildGroupSchema() {
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        if (getParentContext().hasLinkedSchemaContext()) {
            RecordMqlSchema mixedRecordSchema = buildMixRecordSchema(getParentContext());
            arrayMqlSchema.setItemSchema(mixedRecordSchema);
        } else {
            arrayMqlSchema.setItemSchema(getMqlSchema());
        }
        return arrayMqlSchema;
    }

    public boolean hasGroupAs() {
        return groupAs != null;
    }

    /**
     * Only an iteration whose source path equals the group name is handled here, over one group's
     * records. Full paths are rebuilt under the group name on the copy returned by copy(), not on
     * the item held by groupSchema, and the new context is flagged as group iterating. Any other
     * source goes to the base class.
     */
    @Override
    protected InputSchemaContext enterArrayContext(IterParam iterParam) {
        String sourcePath = iterParam.getSourceHPath();
        String alias = iterParam.getAlias();
        if (groupAs != null) {
            if (sourcePath != null && groupAs.equals(sourcePath)) {
                MqlSchema groupItemSchema = groupSchema.getItemSchema().copy();
                MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
                pathBuilder.buildFullPaths(groupItemSchema, groupAs);
                String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, (ArrayMqlSchema)groupSchema);
                return new InputIterSchemaContext(interpreterContext, this, groupItemSchema, theAlias, true); // groupStatement
            }
        }
        return super.enterArrayContext(iterParam);
    }

    /**
     * Resolves paths rooted at the group name by hand. With group name g: "g" gives the array
     * schema and "g[0]" the item schema. "g[0].name" resolves "name" in this context, and
     * "g[0][1]" resolves "[1]" in this context. "g.name" has no index and throws. Other paths are
     * matched against the keys, and null is returned when nothing matches.
     */
    @Override
    protected MqlSchema getSchemaFromContext(String path) {
        String relativePath = path;
        if (groupAs != null && MqlUtils.isFirstSegmentOf(groupAs, relativePath)) {
            int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
            String segment = (nextDotIndex > 0) ? relativePath.substring(0, nextDotIndex) : relativePath;
            int nextOpeningSqBracketIndex = segment.indexOf("["); //$NON-NLS-1$
            if (nextOpeningSqBracketIndex > 0) {
                nextOpeningSqBracketIndex = segment.indexOf("[", nextOpeningSqBracketIndex + 1); //$NON-NLS-1$
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                    return getSchema(relativePath);
                }
                if (nextDotIndex > 0) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                    return getSchema(relativePath);
                }
                return groupSchema.getItemSchema();
            }
            if (groupAs.equals(relativePath)) {
                return groupSchema;
            }
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), getDslContent(), null); //$NON-NLS-1$
        }
        MqlSchema groupKeySchema = (groupKeySchemas != null) ? groupKeySchemas.get(relativePath) : null;
        if (groupKeySchema != null) {
            return groupKeySchema;
        }
        return null;
    }

    /**
     * A parent context plus a resolved full path gives the group-by wording when the group is
     * named and the context wording otherwise; anything else uses the root wording.
     */
    @Override
    protected String getErrorMsg(String path, SchemaPath fullPath) {
        String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path); //$NON-NLS-1$
        if (hasParentContext() && fullPath != null) {
            if (hasGroupAs()) {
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
     * Inside a named group, a failed lookup whose path starts with the parent's alias is retried
     * on the parent, so the parent's records stay reachable by alias; any other failure is
     * rethrown.
     */
    @Override
    protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath, boolean checkFullPath) throws MqlSchemaException {
        MqlSchema schema = null;
        try {
            schema = super.get(mqlSchema, alias, relativePath, checkFullPath);
        } catch (MqlSchemaException e) {
            if (hasGroupAs() && getParentContext().hasAlias() && MqlUtils.pathStartsWith(relativePath, getParentContext().getAlias())) {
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
            if (hasGroupAs() && getParentContext().hasAlias() && MqlUtils.pathStartsWith(path, getParentContext().getAlias())) {
                return getParentContext().getSchema(path);
            } else {
                throw e;
            }
        }
        return schema;
    }

    /**
     * Key schemas in registration order; get returns the first key that matches, so an earlier key
     * wins over a later one with an overlapping name.
     */
    private class GroupKeySchemas {

        private List<GroupKeySchema> keySchemaList;

        public GroupKeySchemas() {
        }

        public void register(GroupByKey key, MqlSchema schema) {
            if (keySchemaList == null) {
                keySchemaList = new ArrayList<GroupKeySchema>();
            }
            GroupKeySchema keySchema = new GroupKeySchema(schema, key.getGroupByPath(), key.getGroupByVariable(), key.getGroupByAlias());
            keySchemaList.add(keySchema);
        }

        /**
         * keySchemaList is non-null here, because this object is created only right before a
         * register call.
         */
        public MqlSchema get(String path) {
            for (GroupKeySchema keySchema : keySchemaList) {
                if (keySchema.hasSchema(path)) {
                    return keySchema.getSchema(path);
                }
            }
            return null;
        }

    }

    /**
     * Schema of one group-by key, reachable by its path, its variable or its alias, any of which
     * may be null.
     */
    private class GroupKeySchema {

        private MqlSchema schema;

        private String path;

        private String variable;

        private String alias;

        public GroupKeySchema(MqlSchema schema, String path, String variable, String alias) {
            this.schema = schema;
            this.path = path;
            this.variable = variable;
            this.alias = alias;
        }

        public boolean hasSchema(String path) {
            return ((hasPath() && MqlUtils.pathStartsWith(path, getPath())) || (hasVariable() && MqlUtils.pathStartsWith(path, getVariable())) || (hasAlias() && MqlUtils.pathStartsWith(path,
                    getAlias())));
        }

        /**
         * Path, then variable, then alias is tried. An exact match returns the key schema. A
         * longer path is cut after the matched name and its leading dot dropped: key path
         * "customer" with "customer.name" gives "name", resolved inside the key schema.
         */
        public MqlSchema getSchema(String path) {
            if (hasPath() && MqlUtils.pathStartsWith(path, getPath())) {
                if (getPath().equals(path)) {
                    return this.schema;
                } else {
                    return getSchema(this.schema, getRelativePath(getPath(), path));
                }
            }
            if (hasVariable() && MqlUtils.pathStartsWith(path, getVariable())) {
                if (getVariable().equals(path)) {
                    return this.schema;
                } else {
                    return getSchema(this.schema, getRelativePath(getVariable(), path));
                }
            }
            if (hasAlias() && MqlUtils.pathStartsWith(path, getAlias())) {
                if (getAlias().equals(path)) {
                    return this.schema;
                } else {
                    return getSchema(this.schema, getRelativePath(getAlias(), path));
                }
            }
            return null;
        }

        /**
         * A fresh single-schema context rooted at the key schema resolves the remainder, with no
         * parent involved.
         */
        protected MqlSchema getSchema(MqlSchema schema, String relativePath) {
            InputSchemaContext inputSchemaContext = new InputSingleSchemaContext(InputGroupBySchemaContext.this.getInterpreterContext(), schema);
            return inputSchemaContext.getSchema(relativePath);
        }

        /**
         * Expects path to begin with keyPath; a remainder such as "[0]" keeps its bracket, since
         * only a leading dot is dropped.
         */
        protected String getRelativePath(String keyPath, String path) {
            String relativePath = path.substring(keyPath.length());
            if (relativePath.startsWith(".")) {
                relativePath = relativePath.substring(1);
            }
            return relativePath;
        }

        public boolean hasPath() {
            return this.path != null;
        }

        public String getPath() {
            return this.path;
        }

        public boolean hasVariable() {
            return this.variable != null;
        }

        public String getVariable() {
            return this.variable;
        }

        public boolean hasAlias() {
            return this.alias != null;
        }

        public String getAlias() {
            return this.alias;
        }

    }

}
