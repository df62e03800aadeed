/*
 * Adapts the expression-language Find function to the query language, with a constant boolean
 * schema and no aggregation. extendedCall checks the argument count against the bounds 2 and 7 and
 * evaluates the nodes through QLFuncUtils. When that helper returns null it answers the missing
 * datum; otherwise it passes the evaluated values to the inherited call with the context's
 * expression-language context.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Find;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class FindQLFunc extends Find implements QueryLangFunction {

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
        return true;
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        // The count is checked before any argument is evaluated.
        checkNbrOfArguments(argNodes, 2, 7);
        final Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        if (args == null) {
            // Absence propagates: a null from the helper yields a missing result instead of a
            // boolean from Find.
            return MissingDatum.VALUE;
        }
        return call(context.getExprLangContext(), args);
    }

}
