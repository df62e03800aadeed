package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Aggregation function to calculate the average value. Missing values are handled explicitly instead of returning
 * Missing Datum.
 */
public class Avg extends AbstractAggregationFunction {

    public static final String NAME = "avg";

    public Avg() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, new String[] { "any" });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.createDecimalSchema();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        return QueryLangFunction.FunctionType.MIXED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            // Evaluate the function as a standard function
            Object val = evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
            // Return 0 if the value is not numeric
            return MqlUtils.isNumberOrNumericString(val) ? toNumber(context, val) : Integer.valueOf(0);
        }

        return super.extendedCall(context, evalVisitor, argNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    /**
     * {@inheritDoc}<br>
     * Return NO_AGG_VALUE if the value is missing.
     */
    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        HPathStore store = context.getExprLangContext().getStore();
        // Start from NO_AGG_VALUE with a zero count so a first row without a numeric value leaves
        // the aggregate empty; adaptAggValue later turns it into 0.
        Object val = NO_AGG_VALUE;
        int count = 0;
        if (MqlUtils.isNumberOrNumericString(values[0])) {
            val = toNumber(context, values[0]);
            count++;
        }
        // The running sum and count live in the store under names derived from the aggregation
        // variable, so each aggregation keeps its own state across rows.
        store.put(getTempSumVariable(aggVariable), val);
        store.put(getTempCountVariable(aggVariable), count);
        return val;
    }

    /**
     * {@inheritDoc}<br>
     * The current value is stored using tempSum, and number of elements using tempCount. Current value is kept if the
     * variable value is missing.
     */
    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        HPathStore store = context.getExprLangContext().getStore();

        // Get the temp sum current value
        Object tempSum = store.get(getTempSumVariable(aggVariable));
        // A sum that is still NO_AGG_VALUE is not numeric, which is how the first numeric value
        // after leading missing rows gets detected.
        boolean hasTempSum = MqlUtils.isNumberOrNumericString(tempSum);
        // Does the variable has a value
        boolean hasValue = MqlUtils.isNumberOrNumericString(values[0]);

        // Worked example: sum 10 with count 2, then value 5, gives sum 15, count 3 and the
        // returned average 5.
        if (hasTempSum && hasValue) {
            // Get the temp count current value
            Object tempCount = store.get(getTempCountVariable(aggVariable));
            // Add the new value
            tempSum = exprValue(context, tempSum).add(exprValue(context, values[0])).getValue();
            store.put(getTempSumVariable(aggVariable), tempSum);
            // Increment the number of processed elements
            tempCount = exprValue(context, tempCount).add(exprValue(context, Integer.valueOf(1))).getValue();
            store.put(getTempCountVariable(aggVariable), tempCount);
            // Calculate the average, divided as a decimal as the result schema is
            return exprValue(context, exprValue(context, tempSum).bigDecimalValue())
                    .divide(exprValue(context, tempCount)).getValue();
        } else if (!hasTempSum && hasValue) {
            // The first numeric value starts the sum and sets the count to 1, so the average of
            // that single value is the value itself.
            Object value = toNumber(context, values[0]);
            store.put(getTempSumVariable(aggVariable), value);
            store.put(getTempCountVariable(aggVariable), 1);
            return value;
        }

        // Keep the existing value if the variable has no value
        return aggValue;
    }

    /**
     * The suffixed names must not clash with another aggregation variable in the same store.
     */
    protected String getTempSumVariable(String aggVariable) {
        return aggVariable + "_TEMPSUM";
    }

    protected String getTempCountVariable(String aggVariable) {
        return aggVariable + "_TEMPCOUNT";
    }

    /**
     * {@inheritDoc}<br>
     * Convert NO_AGG_VALUE to 0.
     */
    @Override
    protected Object adaptAggValue(Object aggValue) {
        // An aggregation that never saw a numeric value yields 0 rather than a missing result.
        return aggValue == NO_AGG_VALUE ? Integer.valueOf(0) : aggValue;
    }

    /**
     * {@inheritDoc}<br>
     * Convert NO_AGG_VALUE, or no value yet (no row), to 0.
     */
    @Override
    protected Object getDefaultMissingValue(Object aggValue) {
        return aggValue == NO_AGG_VALUE || aggValue == null ? Integer.valueOf(0) : aggValue;
    }

    /**
     * Avg always produces a result, 0 for empty input.
     */
    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return true;
    }
}
