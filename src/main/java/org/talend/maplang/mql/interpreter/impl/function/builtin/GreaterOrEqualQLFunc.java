/*
 * Exposes the expression-language GreaterOrEqual comparison to the query language with a constant
 * boolean schema and no aggregation. needExtendedCall answers false, so the comparison runs
 * through the inherited evaluation with already computed values. extendedCall has no
 * implementation of its own.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.GreaterOrEqual;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class GreaterOrEqualQLFunc extends GreaterOrEqual implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(final ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(final ELNode... argNodes) {
        return false;
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        // Reached only if the extended path is used; since needExtendedCall answers false,
        // switching that flag to true alone would make every comparison throw here.
        throw new UnsupportedOperationException();
    }
}
