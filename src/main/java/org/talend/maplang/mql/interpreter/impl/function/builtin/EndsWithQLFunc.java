/*
 * Adapts the expression-language EndsWith function to the query language: the result is always a
 * boolean schema, and the function is never an aggregation. needExtendedCall always returns true,
 * so extendedCall evaluates the arguments, returns a missing result when the first is missing, and
 * otherwise delegates to the inherited call.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.EndsWith;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Function that returns true if the evaluated String ends with the String given as a parameter.
 *
 */
public class EndsWithQLFunc extends EndsWith implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Exactly two arguments: the string to test and the suffix.
        checkNbrOfArguments(argNodes, 2);
        Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        // A null array means the first argument was missing, so the result is missing rather than
        // false.
        if (args == null) {
            return MissingDatum.VALUE;
        }
        return call(context.getExprLangContext(), args);
    }
}
