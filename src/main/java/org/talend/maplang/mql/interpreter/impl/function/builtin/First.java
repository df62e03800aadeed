/*
 * Returns the first present value, either as an aggregation over rows or, with standard arguments,
 * as an ordinary function. In aggregation mode the state lives in the aggregated value.
 * initAggValue seeds it from the first value, and updateAggValue keeps it once it holds a value
 * and otherwise takes the new one, so missing values before the first present one are skipped.
 * Values rejected by MqlUtils.hasValue are normalized to the missing datum throughout.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class First extends AbstractAggregationFunction {

    public static final String NAME = "first";

    public First() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        // With no argument schemas the unknown schema is used; otherwise the result takes the
        // first argument's schema, since it returns one of that argument's values.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        return argSchemas[0];
    }

    @Override
    public boolean isAggregation(final ELNode... argNodes) {
        // A single argument always makes this an aggregation; for other counts the answer comes
        // from hasAggVariableArgNode.
        return (argNodes.length == 1) || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(final ELNode... argNodes) {
        // MIXED because one name serves both forms, and extendedCall picks between them on each
        // call.
        return QueryLangFunction.FunctionType.MIXED;
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            // evaluated as a standard function
            return evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
        }
        // evaluated as an aggregation
        return super.extendedCall(context, evalVisitor, argNodes);
    }

    @Override
    protected void checkAggFuncParams(final AbstractAggregationFunction.AggFuncParams aggFuncParams) {
        // The aggregated parameters must be exactly one expression.
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object getDefaultMissingValue(final Object value) {
        // Values that MqlUtils.hasValue rejects become the missing datum, so callers see a single
        // marker for absence.
        return MqlUtils.hasValue(value) ? value : MissingDatum.VALUE;
    }

    @Override
    protected Object initAggValue(final MqlInterpreterContext context, final String aggVariable, final Object... values) {
        return MqlUtils.hasValue(values[0]) ? values[0] : MissingDatum.VALUE;
    }

    @Override
    protected Object updateAggValue(final MqlInterpreterContext context, final String aggVariable, final Object aggValue,
            final Object... values) {
        // Once a value is held it never changes: inputs missing, 5, 7 give missing, then 5, then
        // still 5.
        if (MqlUtils.hasValue(aggValue)) {
            return aggValue;
        }
        return MqlUtils.hasValue(values[0]) ? values[0] : MissingDatum.VALUE;
    }

}
