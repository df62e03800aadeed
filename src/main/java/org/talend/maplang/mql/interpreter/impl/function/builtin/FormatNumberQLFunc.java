/*
 * Adapts the expression-language FormatNumber function to the query language, with a constant
 * string schema and no aggregation. extendedCall checks the argument count against the bounds 2
 * and 3 and evaluates the nodes through QLFuncUtils. When that helper returns null it gives the
 * missing datum without formatting; otherwise it calls the inherited FormatNumber with the
 * evaluated values and the context's expression-language context.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.FormatNumber;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class FormatNumberQLFunc extends FormatNumber implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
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
        checkNbrOfArguments(argNodes, 2, 3);
        final Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        // Absence passes straight through, and FormatNumber is not called on a null argument
        // array.
        if (args == null) {
            return MissingDatum.VALUE;
        }
        // The inherited call does the formatting; this class only evaluates the nodes and hands
        // over the values.
        return call(context.getExprLangContext(), args);
    }
}
