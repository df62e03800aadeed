/*
 * Implements the query-language isMap test, which answers true only for a present map value. It
 * evaluates its one argument node directly. The boolean result schema never changes and the
 * function never aggregates. needExtendedCall is true for all nodes and the plain call throws, so
 * every working evaluation goes through extendedCall.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsMap extends AbstractDsqlFunction {

    public static final String NAME = "isMap";

    public IsMap() {
        super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] { "any" });
    }

    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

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
        // The node is evaluated with the visitor. Any result that is not an MqlExprValue gives
        // false. A missing value short-circuits the && to false before isMap is asked, so only a
        // present map returns true.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = (ExprValue) argNode.accept(evalVisitor);
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            return (!mqlExprValue.isMissing() && mqlExprValue.isMap());
        } else {
            return false;
        }
    }

    /**
     * Evaluation with pre-computed values is unsupported and throws a QueryLangFunctionException,
     * since the test needs the MqlExprValue wrapper to classify the value.
     */
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
