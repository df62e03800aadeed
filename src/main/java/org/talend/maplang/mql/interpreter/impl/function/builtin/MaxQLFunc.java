/*
 * Computes the largest numeric value, either over a column of values or among the arguments of one
 * call. A single argument or an aggregation-variable argument selects the aggregate form:
 * initAggValue seeds a number or the NO_AGG_VALUE marker, updateAggValue folds in each further
 * value while ignoring non-numeric ones, and adaptAggValue turns a leftover marker into 0. Several
 * plain arguments are instead evaluated directly in extendedCall and folded through the inherited
 * Max.getResult.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.Max;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.parser.model.AggVariableNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

public class MaxQLFunc extends AbstractAggregationFunction {

    public MaxQLFunc() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.MATHS;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // No argument schema falls back to integer, the type of the 0 default.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        }

        // A single argument keeps its own schema when unknown or numeric; any other schema, such
        // as a string column, reports integer.
        if (argSchemas.length == 1) {
            return MqlSchemaUtils.isUnknown(argSchemas[0])
                    || MqlSchemaUtils.isOneOfSchemaType(argSchemas[0], MqlSchemaConstants.NUMERICS_SCHEMA)
                    ? argSchemas[0] : MqlSchemaConstants.INTEGER_SCHEMA;
        }

        // Every argument schema feeds the combined result type.
        return MqlSchemaUtils.minMaxOp(argSchemas);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // Several arguments form a row-level comparison unless one of them is an aggregation
        // variable node.
        return argNodes.length == 1 || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? QueryLangFunction.FunctionType.MIXED : QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // Extends the base rule so that, for example, max(a, b) is evaluated directly while max(a)
        // stays an aggregate.
        return super.hasArgNodesForStandard(argNodes)
                || (!hasAggVariableArgNode(argNodes) && argNodes.length > 1);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            // Only the first node is evaluated here; it must be primitive, and a value that is not
            // a number or numeric string yields 0.
            if (argNodes[1] instanceof AggVariableNode) {
                Object val = evalAsExprValue(context, evalVisitor, argNodes[0]).getValue();
                checkArgumentIsPrimitive(context, val, argNodes[0], NAME);
                return MqlInterpreterUtils.isNumberOrNumericString(val) ? toNumber(context, val) : 0;
            }
            // Folds left to right skipping missing and null values: max(3, null, 7) returns 7, and
            // all-null arguments leave max null and return 0.
            ExprValue max = null;
            for (int i = 0; i < argNodes.length; i++) {
                ExprValue exprValue = evalAsExprValue(context, evalVisitor, argNodes[i]);
                if (!MqlExprValue.isMissing(exprValue) && !exprValue.isNull()) {
                    max = max == null
                            ? exprValue : Max
                            .getResult(context.getExprLangContext(), max, exprValue);
                }
            }
            return max == null ? 0 : max.getValue();
        }
        return super.extendedCall(context, evalVisitor, argNodes);
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // A non-numeric first value leaves the marker, recording that nothing numeric has been
        // seen yet.
        return MqlInterpreterUtils.isNumberOrNumericString(values[0]) ? toNumber(context, values[0]) : NO_AGG_VALUE;
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        // Ties keep the current value via GREATER_OR_EQUAL; for example current 5 with row "8"
        // gives 8. When only one side is numeric that side survives, so a non-numeric row never
        // discards a result.
        if (MqlInterpreterUtils.isNumberOrNumericString(aggValue)
                && MqlInterpreterUtils.isNumberOrNumericString(values[0])) {
            ExprValue value1 = exprValue(context, aggValue);
            ExprValue value2 = exprValue(context, values[0]);
            if (value1.compareTo(ELNodeType.GREATER_OR_EQUAL, value2)) {
                return aggValue;
            } else {
                return toNumber(context, values[0]);
            }
        } else if (MqlInterpreterUtils.isNumberOrNumericString(aggValue)) {
            return aggValue;
        } else if (MqlInterpreterUtils.isNumberOrNumericString(values[0])) {
            return toNumber(context, values[0]);
        } else {
            return NO_AGG_VALUE;
        }
    }

    @Override
    protected Object adaptAggValue(Object aggValue) {
        // A column with no numeric value thus reports 0 rather than the internal marker.
        return aggValue == NO_AGG_VALUE ? 0 : aggValue;
    }

    @Override
    protected Object getDefaultMissingValue(Object aggValue) {
        // No value yet (no row) gives 0 as well.
        return aggValue == NO_AGG_VALUE || aggValue == null ? 0 : aggValue;
    }

    /**
     * Always produces a result, 0 for empty input.
     */
    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return true;
    }

    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // Only the type name number is accepted, at any position and argument count.
        return type.equals("number");
    }

    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Zero arguments are rejected; any other count gets the any-in-array type for each
        // position.
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        return DselArgType.getAnyInArray(nbrOfArgs);
    }

    public static final String NAME = "max";
}
