/*
 * Implements sum, both as an aggregation over rows and as a per-row function. With one argument,
 * or with an aggregation variable among the arguments, isAggregation answers true and the
 * superclass drives initAggValue and updateAggValue across the rows. Several plain arguments make
 * hasArgNodesForStandard true, so extendedCall adds them within the row, starting from the first
 * value and folding the rest in with updateAggValue. In both forms, values that are neither
 * numbers nor numeric strings are skipped.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.parser.model.AggVariableNode;

public class Sum extends AbstractAggregationFunction {

    public static final String NAME = "sum";

    public Sum() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no argument schemas, the result is assumed to be an integer.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        }

        // An unknown or numeric first schema is kept as the starting result type. Any other
        // schema, such as a string column holding numeric text, starts from integer.
        MqlSchema schema = MqlSchemaUtils.isUnknown(argSchemas[0])
                || MqlSchemaUtils.isOneOfSchemaType(argSchemas[0], MqlSchemaConstants.NUMERICS_SCHEMA)
                        ? argSchemas[0] : MqlSchemaConstants.INTEGER_SCHEMA;
        // The numeric schemas of further plain arguments widen it, as in sum(1, 2.5).
        for (int i = 1; i < argSchemas.length; i++) {
            if (MqlSchemaUtils.isOneOfSchemaType(argSchemas[i], MqlSchemaConstants.NUMERICS_SCHEMA)) {
                schema = MqlSchemaUtils.minMaxOp(schema, argSchemas[i]);
            }
        }
        return schema;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // A single argument is aggregated across rows. Several arguments count as an aggregation
        // only when one of them is an aggregation variable node.
        return argNodes.length == 1 || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        // MIXED reflects that the same function serves both the aggregating form and the per-row
        // form.
        return QueryLangFunction.FunctionType.MIXED;
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // A numeric first value starts the running total, so "4" becomes 4 through toNumber. A
        // non-numeric first value starts the total at 0, so that value is ignored instead of
        // failing.
        return MqlInterpreterUtils.isNumberOrNumericString(values[0]) ? toNumber(context, values[0])
                : Integer.valueOf(0);
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // Several arguments without an aggregation variable are summed per row.
        return super.hasArgNodesForStandard(argNodes) || (!hasAggVariableArgNode(argNodes) && argNodes.length > 1);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            // The first argument is evaluated as a standard function and then passed to
            // checkArgumentIsPrimitive before it becomes the starting total.
            Object val = evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
            checkArgumentIsPrimitive(context, val, argNodes[0], "sum");
            Object sum = MqlInterpreterUtils.isNumberOrNumericString(val) ? toNumber(context, val) : Integer.valueOf(0);
            // Further plain arguments are added as the rows of an aggregation are.
            for (int i = 1; i < argNodes.length && !(argNodes[i] instanceof AggVariableNode); i++) {
                // The loop stops at the first aggregation variable node, so arguments after it are
                // not added. For sum(1, "x", 2.5), the total starts at 1, stays 1 because "x" is
                // not numeric, and ends at 3.5.
                sum = updateAggValue(context, null, sum, evalAsExprValue(context, evalVisitor, argNodes[i]).getValue());
            }
            return sum;
        }

        // Without per-row arguments, the superclass runs the aggregation over rows.
        return super.extendedCall(context, evalVisitor, argNodes);
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        // The aggregation form takes exactly one parameter. Several values belong to the per-row
        // form handled in extendedCall.
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        // A value that is neither a number nor numeric text leaves the total unchanged, so such
        // rows are skipped rather than rejected.
        if (!MqlInterpreterUtils.isNumberOrNumericString(values[0])) {
            return aggValue;
        }

        ExprValue sum = exprValue(context, aggValue);
        ExprValue val = exprValue(context, values[0]);
        // The running sum is a number (numeric strings are read as numbers when the sum starts), so
        // ExprValue arithmetic adds a numeric string to it and decides the result type. For
        // example, "2" plus 3 gives 5.
        return sum.add(val).getValue();
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        // A null value is replaced by 0, and any other value passes through unchanged.
        return value == null ? Integer.valueOf(0) : value;
    }

    /**
     * Sum always produces a result, 0 for empty input.
     */
    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return true;
    }
}
