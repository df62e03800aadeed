/*
 * Counts the values that are neither null nor missing, either per row or across a group. The
 * function is always MIXED. On the standard path a row yields 0 or 1. On the aggregation path
 * initAggValue seeds the count from the first row and updateAggValue adds one for each later
 * present value. isNullOrMissing is the single test both paths share, and getDefaultMissingValue
 * turns an absent result into 0.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Aggregation function that returns the count of non null, non missing values in the returned value of an
 * expression.</br>
 * </br>
 * Example :
 *
 * <pre>
 * +----------------------------------------------------------------------+
 * | INPUT                                                                |
 * +----------------------------------------------------------------------+
 * {"productName": "apple", "orderedProductCount": 1}
 * {"productName": "orange", "orderedProductCount": 1}
 * {"productName": "orange", "orderedProductCount": 2}
 * {"productName": "apple", "orderedProductCount": null}
 * {"productName": "apple","orderedProductCount": 2}
 *
 * +----------------------------------------------------------------------+
 * | QUERY                                                                |
 * +----------------------------------------------------------------------+
 * SELECT
 *          $[.productName],
 *          count($[.orderedProductCount]) AS "total orders"
 *        GROUP BY $[.productName]
 * +----------------------------------------------------------------------+
 * | OUTPUT                                                               |
 * +----------------------------------------------------------------------+
 * {"productName": "apple", "total orders":2}
 * {"productName": "orange", "total orders":2}
 * </pre>
 *
 */
public class Count extends AbstractAggregationFunction {

    /** Name of the function. */
    public static final String NAME = "count";

    public Count() {
        // Takes one argument of any type and produces an integer.
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public FunctionType getFunctionType(ELNode... argNodes) {
        // Always MIXED, whatever the arguments, so both the standard and aggregation paths stay
        // available.
        return FunctionType.MIXED;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            Object value = evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
            // Evaluated outside a group, a single row counts as 1 when its value is present and 0
            // otherwise.
            return isNullOrMissing(value) ? 0 : 1;
        } else {
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        // The aggregation form takes exactly one parameter.
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // The first row of a group contributes 0 or 1, so a group starting with a null value
        // starts at 0.
        return isNullOrMissing(values[0]) ? 0 : 1;
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        // Present values add one through ExprValue arithmetic. For the class example's apple rows
        // (1, null, 2) the count goes 1, 1, 2.
        return isNullOrMissing(values[0]) ? aggValue : exprValue(context, aggValue).add(exprValue(context, 1)).getValue();
    }

    protected boolean isNullOrMissing(Object value) {
        // Both Java null and the missing datum count as absent.
        return Objects.isNull(value) || MissingDatum.isMissingValue(value);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        // A null result becomes 0, so a count never ends up null.
        return value == null ? 0 : value;
    }

    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        // Signals that count has a default result, which getDefaultMissingValue provides as 0.
        return true;
    }
}
