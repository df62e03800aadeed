/*
 * Adapts the expression-language SubString function to the query interpreter, reporting the
 * string-or-bytes choice as its result schema. extendedCall requires three argument nodes and
 * evaluates them through QLFuncUtils.evaluateArgsWithFirstArgNotMissing before calling the
 * inherited call. A null result from that helper turns into MissingDatum.VALUE.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.SubString;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

public class SubStringQLFunc extends SubString implements QueryLangFunction {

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
        checkNbrOfArguments(argNodes, 3);

        // A null array from the helper stands for a missing first argument, so the result stays
        // missing. Missing second or third arguments are left to that helper.
        Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        if (args == null) {
            return MissingDatum.VALUE;
        }

        // The three evaluated values go to the inherited SubString.call with the
        // expression-language context of the query context.
        return call(context.getExprLangContext(), args);
    }

}
