/*
 * Implements size. It gives 0 for an absent, missing or null argument, the length reported by the
 * datum adapter for an array, and 1 for any other single value. The argument node is evaluated
 * inside extendedCall so that a thrown MissingValueException can be caught; the direct call
 * throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

public class Size extends AbstractDsqlFunction {

    public static final String NAME = "size";

    public Size() {
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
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
        checkNbrOfArguments(argNodes, 1);

        ExprValue exprValue = null;
        ELNode argNode = argNodes[0];
        // A missing path can show up either as a thrown MissingValueException or as a missing
        // value. Both give 0.
        try {
            exprValue = (ExprValue) argNode.accept(evalVisitor);
        } catch (MissingValueException e) {
            return 0;
        }

        // The empty cases are tested first, so a null field gives 0 rather than 1.
        if (exprValue == null || MqlExprValue.isMissing(exprValue) || exprValue.isNull()) {
            return 0;
        } else if (exprValue instanceof MqlExprValue mqlExprValue && (!mqlExprValue.isMissing() && mqlExprValue.isArray())) {
            return context.getDatumConfig().getDatumAdapter().getArraySize(mqlExprValue.getValue());
        } else {
            // Scalars, records and values that are not MqlExprValue count as one item. For
            // example, size("abc") is 1, not the string length.
            return 1;
        }
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct calls are refused because the missing-value handling needs the unevaluated node.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

}
