package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConcatWith;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.parser.model.AggVariableNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Aggregation function that returns the concatenation of the string representation of a list of values using the
 * provided delimiter. If a value is missing nothing is added (the value is skipped).</br>
 * </br>
 * Example : concatWith("*", "a", "b", $[.'to miss'], "c", "d") =&gt; "a*b*c*d".
 *
 */
public class ConcatWithQLFunc extends AbstractAggregationFunction {

    /** Name of the function. */
    public static final String NAME = "concatWith";

    private static final String EMPTY_STRING = "";

    public ConcatWithQLFunc() {
        // Requires at least two arguments, the delimiter followed by the values; with exactly two
        // it aggregates.
        super(NAME, RESULT_STRING_CLASS, 2, DselArgType.STRING_ARRAY_3);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.STRING;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // Exactly two arguments, delimiter and value, mean aggregate over rows; more mean a
        // row-level join.
        return argNodes.length == 2 || hasAggVariableArgNode(argNodes);
    }

    @Override
    public FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? FunctionType.MIXED : FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        return super.hasArgNodesForStandard(argNodes) || (!hasAggVariableArgNode(argNodes) && argNodes.length > 2);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            // The delimiter is evaluated once; if it is missing or its path is unknown, "" is
            // used, so the values are joined with nothing between them.
            Object delimiter = null;
            try {
                delimiter = ((ExprValue) argNodes[0].accept(evalVisitor)).getValue();
                if (MissingDatum.isMissingValue(delimiter)) {
                    delimiter = EMPTY_STRING;
                }
            } catch (MissingValueException | MqlUnknownPathException e) {
                handleException(e, context);
                delimiter = EMPTY_STRING;
            }
            List<Object> values = new ArrayList<>();
            // The loop starts at 1 because index 0 holds the delimiter.
            for (int i = 1; i < argNodes.length; i++) {
                ELNode argNode = argNodes[i];
                if (!(argNode instanceof AggVariableNode)) {
                    Object value = null;
                    try {
                        value = ((ExprValue) argNode.accept(evalVisitor)).getValue();
                        if (MissingDatum.isMissingValue(value)) {
                            value = null;
                        }
                    } catch (MissingValueException | MqlUnknownPathException e) {
                        handleException(e, context);
                        value = null;
                    }
                    if (value != null) {
                        values.add(value);
                    }
                }
            }

            // If every value is missing, the result is missing even though a delimiter exists.
            if (values.isEmpty()) {
                // all values are missing
                return MissingDatum.VALUE;
            }
            // ConcatWith expects the delimiter as its first element, so it is put back in front
            // after the missing values are dropped.
            values.add(0, delimiter);
            return ConcatWith.getResult(context.getExprLangContext(), values.toArray());
        } else {
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 2);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // Index 1 holds the value; the first row sets the aggregate without a leading delimiter.
        return !MqlInterpreterUtils.hasValue(values[1]) ? EMPTY_STRING : exprValue(context, values[1]).stringValue();
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        // A missing value adds neither itself nor a delimiter, so no doubled delimiters appear.
        if (!MqlInterpreterUtils.hasValue(values[1])) {
            return aggValue;
        }
        ExprValue aggregatedValue = exprValue(context, aggValue);
        // The delimiter is read on every row, so it may differ per row; a missing delimiter
        // becomes "".
        ExprValue delimiter =
                MissingDatum.isMissingValue(values[0]) ? exprValue(context, EMPTY_STRING) : exprValue(context, values[0]);
        ExprValue newValue = exprValue(context, values[1]);
        // With "*", an aggregate of "a" and a new value "b" give "a*b".
        StringBuffer sb = new StringBuffer();
        sb.append(aggregatedValue.stringValue());
        sb.append(delimiter.stringValue());
        sb.append(newValue.stringValue());
        return sb.toString();
    }

    public String[] getArgumentsTypes(int nbrOfArgs) {
        if (nbrOfArgs < 2) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 2));
        }
        return DselArgType.getStringInArray(nbrOfArgs);
    }

    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        return isOneOfArgTypes(type);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        return MqlInterpreterUtils.hasValue(value) ? value : EMPTY_STRING;
    }

}
