/*
 * Adapts the expression-language Right function to the query interpreter and fixes its result
 * schema to the string-or-bytes choice constant. extendedCall first evaluates the first argument
 * node only to test for a missing value, and then evaluates all arguments again through
 * QLFuncUtils.evaluateArgs before delegating to the inherited call.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.builtin.Right;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

public class RightQLFunc extends Right implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.CHOICE_OF_STRING_BYTES;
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
        // A missing first argument gives MissingDatum.VALUE without calling Right, so the missing
        // state carries on to the result. A present null value still goes to call.
        if (MqlExprValue.isMissing((ExprValue) argNodes[0].accept(evalVisitor))) {
            return MissingDatum.VALUE;
        }

        // The evaluated values go to the inherited Right.call, with the expression-language
        // context taken from the query context.
        return call(context.getExprLangContext(), QLFuncUtils.evaluateArgs(evalVisitor, argNodes));
    }

}
