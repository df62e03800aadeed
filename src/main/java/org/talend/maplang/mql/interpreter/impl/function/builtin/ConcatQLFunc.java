/*
 * Implements concat both as a per-row string function and as a group aggregation. When the
 * argument nodes qualify for standard evaluation, extendedCall evaluates each argument that is not
 * an aggregation variable, drops missing or null values, and joins the rest with the
 * expression-language Concat helper. If nothing is left, the result is missing. Otherwise it falls
 * back to the parent's aggregation handling. For that path this class supplies the hooks that
 * build a running string: initAggValue starts from the first value's text and updateAggValue
 * appends each later one.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.Concat;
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
 * Aggregation function that returns the concatenation of the string representation of a list of values. If the value
 * is missing nothing is added (the value is skipped).</br>
 * </br>
 * Example : concat("a", "b", $[.'to miss'], "c", "d") =&gt; "abcd".
 *
 */
public class ConcatQLFunc extends AbstractAggregationFunction {

    /** Name of the function. */
    public static final String NAME = "concat";

    /**
     * Starting text of an aggregate whose first value has no value, and the default result when a
     * value is missing.
     */
    private static final String EMPTY_STRING = "";

    public ConcatQLFunc() {
        super(NAME, RESULT_STRING_CLASS, 1, DselArgType.STRING_ARRAY_2);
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

    /**
     * A single argument is always aggregated over the group. With several arguments, aggregation
     * applies only when one of them is an aggregation variable node. For example, concat($[.a])
     * aggregates, while concat("a", "b") does not.
     */
    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return argNodes.length == 1 || hasAggVariableArgNode(argNodes);
    }

    /**
     * MIXED for the aggregating form so both paths stay possible; STANDARD for plain
     * multi-argument calls.
     */
    @Override
    public FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? FunctionType.MIXED : FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // Extends the parent's test so that any call with more than one argument and no
        // aggregation variable node is evaluated row by row.
        return super.hasArgNodesForStandard(argNodes) || (!hasAggVariableArgNode(argNodes) && argNodes.length > 1);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            List<Object> values = new ArrayList<>();
            for (ELNode argNode : argNodes) {
                // Aggregation variable nodes carry no per-row value, so the standard path skips
                // them.
                if (!(argNode instanceof AggVariableNode)) {
                    Object value = null;
                    try {
                        value = ((ExprValue) argNode.accept(evalVisitor)).getValue();
                        // A missing datum is turned into null so the check below drops it, as the
                        // class comment's example shows.
                        if (MissingDatum.isMissingValue(value)) {
                            value = null;
                        }
                    } catch (MissingValueException | MqlUnknownPathException e) {
                        // A missing value or unknown path is handed to handleException. If that
                        // returns normally, the argument is treated as absent rather than failing
                        // the whole concat.
                        handleException(e, context);
                        value = null;
                    }
                    // Only present values are kept. concat("a", null, "b") collects ["a", "b"] and
                    // yields "ab".
                    if (value != null) {
                        values.add(value);
                    }
                }
            }
            // Returning MissingDatum instead of an empty string lets callers tell "nothing to
            // join" apart from joining empty strings.
            if (values.isEmpty()) {
                // all values are missing
                return MissingDatum.VALUE;
            }
            return Concat.getResult(context.getExprLangContext(), values.toArray());
        } else {
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        // The aggregation form takes exactly one parameter, the value being accumulated.
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // The first row seeds the aggregate with its text, or with an empty string when it has no
        // value, so later appends always have a string to extend.
        return !MqlInterpreterUtils.hasValue(values[0]) ? EMPTY_STRING : exprValue(context, values[0]).stringValue();
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        // Rows without a value leave the running string unchanged.
        if (!MqlInterpreterUtils.hasValue(values[0])) {
            return aggValue;
        }
        ExprValue aggregatedValue = exprValue(context, aggValue);
        ExprValue newValue = exprValue(context, values[0]);
        // Appends the new text to the accumulated text. An aggregate of "ab" followed by the value
        // "c" gives "abc".
        StringBuffer sb = new StringBuffer();
        sb.append(aggregatedValue.stringValue());
        sb.append(newValue.stringValue());
        return sb.toString();
    }

    /**
     * Fails for fewer than one argument; otherwise returns the string argument types DselArgType
     * provides for that count.
     */
    public String[] getArgumentsTypes(int nbrOfArgs) {
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        return DselArgType.getStringInArray(nbrOfArgs);
    }

    /**
     * Argument count and position are ignored; only the type itself is checked.
     */
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        return isOneOfArgTypes(type);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        // A missing aggregate result becomes an empty string instead of staying missing.
        return MqlInterpreterUtils.hasValue(value) ? value : EMPTY_STRING;
    }

}
