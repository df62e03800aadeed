/*
 * Exposes the expression-language Equals function in the query language with a constant boolean
 * result schema and no aggregation. needExtendedCall returns false, so the extended path is not
 * used and extendedCall only throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Equals;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Function that returns true if the evaluated values are equal.
 *
 */
public class EqualsQLFunc extends Equals implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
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
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Throws because this function declares that it needs no extended call.
        throw new UnsupportedOperationException();
    }
}
