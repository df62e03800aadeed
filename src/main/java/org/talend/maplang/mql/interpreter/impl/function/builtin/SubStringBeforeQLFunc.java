/*
 * Adapts the expression-language SubStringBefore function to the query interpreter with a fixed
 * string result schema. extendedCall evaluates both argument nodes through
 * QLFuncUtils.evaluateArgsWithFirstArgNotMissing and passes the values to the inherited call. A
 * null result from that helper turns into MissingDatum.VALUE.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.SubStringBefore;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

public class SubStringBeforeQLFunc extends SubStringBefore implements QueryLangFunction {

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
        return false; // NOSONAR
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true; // NOSONAR
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);

        // A null array from the helper stands for a missing first argument. The result then stays
        // missing instead of becoming a string.
        Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        if (args == null) {
            return MissingDatum.VALUE;
        }

        // The evaluated values go to the inherited SubStringBefore.call with the
        // expression-language context of the query context.
        return call(context.getExprLangContext(), args);
    }

}
