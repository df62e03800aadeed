/*
 * Stands for another schema registered under refId in the context's schema registry. Without
 * expansion, each call looks the target up again. getRefSchema(true) copies the target once and
 * caches the copy, and when this reference has a full path, it rebuilds the copy's paths under
 * that path. Later calls of either form return the cached copy.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class RefMqlSchema extends AbstractMqlSchema {
    
    private String refId;
    
    /**
     * Null until the first expanding call, after which every getRefSchema call returns it.
     */
    private MqlSchema expandedSchema;

    public RefMqlSchema(MqlInterpreterContext context, String refId) {
        super(context, SchemaType.REF);
        this.refId = refId;
    }
    
    @Override
    public String getRefId() {
        return refId;
    }
    
    public MqlSchema getRefSchema() {
        return getRefSchema(false);
    }
    
    public MqlSchema getRefSchema(boolean expand) {
        if (expand && (expandedSchema == null)) {
            // If refId is unknown or only reserved, get returns null and the copy call throws
            // NullPointerException.
            MqlSchema schema = getRefedSchema();
            expandedSchema = schema.copy();
            
            if (hasFullPath()) {
                MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
                pathBuilder.buildFullPaths(expandedSchema, getFullPath().toString());
            }
        }
        
        // Before any expansion, the target is looked up fresh on each call, so a schema registered
        // under refId later is picked up.
        return (expandedSchema != null) ? expandedSchema : getRefedSchema();
    }
    
    protected MqlSchema getRefedSchema() {
        return getContext().getMqlSchemaRegistry().get(refId);
    }
    
    public boolean isExpanded() {
        return (expandedSchema != null);
    }
    
    public MqlSchema getExpandedSchema() {
        return expandedSchema;
    }

    public SchemaType getRefSchemaType() {
        // Prefers the cached copy's type once expansion has happened.
        return (expandedSchema != null) ? expandedSchema.getSchemaType()
                : getRefedSchema().getSchemaType();
    }
    
    @Override
    public MqlSchema copy() {
        // The copy keeps refId, id and name but not the expanded schema, so it starts unexpanded.
        RefMqlSchema copy = new RefMqlSchema(getContext(), refId);
        copyIdAndName(copy);
        
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Hash and equality ignore the expanded copy and depend only on the inherited state and
        // refId.
        result = prime * result + ((refId == null) ? 0 : refId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RefMqlSchema other = (RefMqlSchema) obj;
        if (refId == null) {
            if (other.refId != null) {
                return false;
            }
        } else if (!refId.equals(other.refId)) {
            return false;
        }
        return true;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("REF ");
        buf.append(buf.adaptId(refId));
        printFullPath(buf);
        buf.newLine();
    }

}
