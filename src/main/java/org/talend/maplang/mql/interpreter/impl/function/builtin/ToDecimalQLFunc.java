package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.builtin.ToDecimal;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ToDecimalQLFunc extends ToDecimal implements QueryLangFunction {

    /**
     * Specific method used by the interpreter to give a better decimal result in this context.
     * @param argSchemas argument schemas.
     * @param evalVisitor to evaluate the arguments.
     * @param argNodes the EL nodes.
     * @return the schema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema[] argSchemas, ExprEvalVisitor evalVisitor, ELNode[] argNodes) {
        // A scale argument is evaluated at schema time, so toDecimal(x, 2) gets a decimal schema
        // with scale 2; if evaluation throws, the default unscaled schema is used.
        if(argNodes.length > 1) { // a "scale" argument => get and use it
            ELNode scaleNode = argNodes[1];
            int scale = 0;
            try {
                scale = ((ExprValue) scaleNode.accept((ExprModelVisitor) evalVisitor)).intValue();
                // schema with the scale; a negative one is the call's error, reported when it runs
                return scale < 0 ? getDefaultDecimalSchema()
                        : new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL).setScale(scale);
            } catch (DSLException e) {
                // fall back to the default schema
            }
        }
        else if(argNodes.length > 0 && argNodes[0] instanceof ELNodeWithMqlSchema) {
            // if an arg is a decimal
            ELNodeWithMqlSchema elNodeWithSchema = (ELNodeWithMqlSchema)argNodes[0];
            MqlSchema mqlSchema = elNodeWithSchema.getMqlSchema();
            if(MqlSchema.SchemaType.DECIMAL.equals(mqlSchema.getSchemaType())) {
                // The cast holds because a decimal schema type is expected to be a primitive
                // schema.
                PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema)mqlSchema;
                PrimitiveMqlSchema returnedSchema = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
                if(primitiveMqlSchema.isScaleDefined()) {
                    returnedSchema.setScale(primitiveMqlSchema.getScale());
                }
                return returnedSchema;
            }
        }
        return getDefaultDecimalSchema();
    }

    /**
     * Default method of the Function interface.
     * @param argSchemas argument schemas.
     * @return the schema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return getDefaultDecimalSchema();
    }
    
    /**
     * Build a default schema, for now, scale is not defined.
     * @return the not scaled schema.
     */
    private PrimitiveMqlSchema getDefaultDecimalSchema() {
        return new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return false;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext interpreterContext, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Never reached while needExtendedCall returns false; the regular call path evaluates this
        // function.
        throw new UnsupportedOperationException();
    }
}
