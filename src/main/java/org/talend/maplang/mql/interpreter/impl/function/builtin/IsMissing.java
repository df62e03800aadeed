/*
 * Implements the query-language isMissing test, which returns true when its single argument cannot
 * be evaluated to a present value. Evaluation happens inside extendedCall, so evaluation failures
 * can be turned into a result instead of propagating. The schema is a fixed boolean, there is no
 * aggregation, and the value-based call throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsMissing extends AbstractDsqlFunction {

    public static final String NAME = "isMissing";

    public IsMissing() {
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
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // Set to null only so the variable is definitely assigned. Every path that reaches the
        // final check has overwritten it.
        Object value = null;
        try {
            // If evaluation throws MissingValueException or MqlUnknownPathException, the answer is
            // true at once without looking at any value. Other exceptions reach the caller.
            value = ((ExprValue) argNode.accept(evalVisitor)).getValue();
        } catch (MissingValueException e) {
            return true;
        } catch (MqlUnknownPathException e) {
            return true;
        }
        // A value that was produced is still checked against MissingDatum, so an evaluated missing
        // marker also counts as missing.
        return MissingDatum.isMissingValue(value);
    }

    /**
     * Rejects calls with pre-evaluated arguments, because the missing cases above are only seen
     * while evaluating the node.
     */
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
