/*
 * Implements last. Depending on its argument nodes, it acts as a standard function or as an
 * aggregator that keeps the latest value that has one. extendedCall picks the path, and the
 * aggregation path supplies init and update hooks to AbstractAggregationFunction.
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

public class Last extends AbstractAggregationFunction {

    public static final String NAME = "last";

    public Last() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no argument schemas the type is unknown. Otherwise the result has the first
        // argument's schema, since the function returns one of that argument's values.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        return argSchemas[0];
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // A single argument node makes it an aggregation. With any other count it is one only if a
        // node is an aggregation variable.
        return (argNodes.length == 1) || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        // 'last' can act as an aggregator or as a standard function, depending on its arguments.
        return QueryLangFunction.FunctionType.MIXED;
    }    
    
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Nodes in the standard form are evaluated as an ordinary function; all others go through
        // the inherited aggregation code.
        if (hasArgNodesForStandard(argNodes)) {
            return evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
        } else {
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AbstractAggregationFunction.AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        return MqlUtils.hasValue(value) ? value : MissingDatum.VALUE;
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        return (MqlUtils.hasValue(values[0])) ? values[0] : MissingDatum.VALUE;
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        // Example: start with 3, then update with a value-less entry, then 7, then another
        // value-less entry. The aggregate goes 3, 3, 7, 7. A stored aggregate without a value is
        // normalized to MissingDatum.VALUE.
        if (MqlUtils.hasValue(values[0])) {
            return values[0];
        } else {
            // Keep the previous value when the new one has none.
            return (MqlUtils.hasValue(aggValue)) ? aggValue : MissingDatum.VALUE;
        }
    }
}
