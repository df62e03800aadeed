/*
 * Implements the query-language isArray test, which answers true only for a present array value.
 * It evaluates its single argument node itself. The result schema is a fixed boolean and the
 * function is never an aggregation. needExtendedCall is true for any nodes and the value-based
 * call throws, so extendedCall is the only working entry point.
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

public class IsArray extends AbstractDsqlFunction {

    public static final String NAME = "isArray";

    public IsArray() {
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
        // The node is evaluated through the visitor. A result that is not an MqlExprValue cannot
        // be classified and yields false. isMissing is tested before isArray, so a missing value
        // gives false without the array check being consulted.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = (ExprValue) argNode.accept(evalVisitor);
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            return (!mqlExprValue.isMissing() && mqlExprValue.isArray());
        } else {
            return false;
        }
    }

    /**
     * Calls with already evaluated values are rejected with a QueryLangFunctionException, because
     * the test needs the evaluated MqlExprValue and not a plain value.
     */
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
