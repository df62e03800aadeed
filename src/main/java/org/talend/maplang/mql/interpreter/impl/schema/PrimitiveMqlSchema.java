/*
 * Describes a schema of a single primitive type, with an optional scale that only the DECIMAL type
 * may carry. The scale is held as a value plus a defined flag. getScale therefore fails for
 * non-decimal types and for a decimal whose scale was never set, and setScale fails on non-decimal
 * types. copy, equals, hashCode and print all honour the flag.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class PrimitiveMqlSchema extends AbstractMqlSchema {
    
    private int scale;
    /**
     * Stays false until setScale is called, which tells an unset scale apart from an explicit
     * scale of 0.
     */
    private boolean scaleDefined;

    public PrimitiveMqlSchema(SchemaType type) {
        super(type);
    }
    
    public int getScale() {
        if (getSchemaType() != SchemaType.DECIMAL) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotGetScaleNotDecimal"));
        }
        
        // A DECIMAL schema with no setScale call throws here instead of returning the default 0.
        if (!scaleDefined) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.undefinedScale"));
        }
        return scale;
    }

    public PrimitiveMqlSchema setScale(int scale) {
        if (getSchemaType() != SchemaType.DECIMAL) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotSetScaleNotDecimal"));
        }
        
        this.scale = scale;
        this.scaleDefined = true;
        // Returns this so a call can be chained, as in new
        // PrimitiveMqlSchema(SchemaType.DECIMAL).setScale(2).
        return this;
    }
    
    public boolean isScaleDefined() {
        return scaleDefined;
    }
    
    public boolean isDecimal() {
        return getSchemaType() == SchemaType.DECIMAL;
    }

    @Override
    public MqlSchema copy() {
        PrimitiveMqlSchema copy = new PrimitiveMqlSchema(getSchemaType());
        copyIdAndName(copy);
        // The guard keeps setScale from being called on a non-decimal copy, where it would throw.
        if (isDecimal() && isScaleDefined()) {
            copy.setScale(scale);
        }
        // Hands the copy the same internal schema object this schema holds.
        copy.setSchema(getInternalSchema());
        
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + scale;
        // Uses the same two constants as Boolean.hashCode for the flag.
        result = prime * result + (scaleDefined ? 1231 : 1237);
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
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // PrimitiveMqlSchema.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PrimitiveMqlSchema other = (PrimitiveMqlSchema) obj;
        if (scale != other.scale) {
            return false;
        }
        if (scaleDefined != other.scaleDefined) {
            return false;
        }
        return true;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("PRIMITIVE");
        printIdAndName(buf);
        buf.space();
        buf.append(getSchemaType());
        // A decimal prints its scale in parentheses, for example DECIMAL (2), or the unspecified
        // scale text when none is set.
        if (isDecimal()) {
            buf.space();
            buf.append("(");
            if (isScaleDefined()) {
                buf.append(scale);
            }
            else {
                buf.append("unspecified scale");
            }
            buf.append(")");
        }
        printFullPath(buf);
        buf.newLine();
    }

}
