/*
 * Returns the value of the first argument, taken in order, that has a value, or the missing datum
 * when none does. extendedCall evaluates the arguments one at a time, so arguments after the first
 * one with a value are never evaluated. An argument whose evaluation throws a missing-value or
 * unknown-path exception is skipped instead of failing the call. The plain call entry point always
 * throws, so results come only from the extended path. The result schema combines the schemas of
 * all arguments, because any of them may supply the result.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class FirstPresentValue extends AbstractDsqlFunction {

    public static final String NAME = "firstPresentValue";

    public FirstPresentValue() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(final MqlSchema... argSchemas) {
        // Starts from the first schema and folds each further one in: schemas A, B, C become C
        // appended to (B appended to A) through convertToChoiceIfNeededAndAppend, while a single
        // argument keeps its own schema.
        MqlSchema valueSchema = null;
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        for (MqlSchema argSchema : argSchemas) {
            if (valueSchema == null) {
                valueSchema = argSchema;
            } else {
                valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, argSchema);
            }
        }
        return valueSchema;
    }

    @Override
    public boolean isAggregation(final ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(final ELNode... argNodes) {
        return true;
    }

    public Object call(final ExprLangContext context, final Object... parms) throws ExprLangFunctionException {
        // Always fails, because skipping failing arguments and evaluating lazily need the argument
        // nodes, which pre-evaluated parameters cannot provide.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public Object extendedCall(final MqlInterpreterContext context, final ExprEvalVisitor evalVisitor,
            final ELNode... argNodes) {
        // At least one argument is required, with no upper limit.
        checkMinimalNbrOfArguments(argNodes, 1);
        for (ELNode argNode : argNodes) {
            try {
                Object value = ((ExprValue) argNode.accept((ExprModelVisitor) evalVisitor)).getValue();
                // With arguments missing, 3 and 4, the result is 3 and the third argument is never
                // evaluated.
                if (MqlUtils.hasValue(value)) {
                    return value;
                }
            } catch (MissingValueException | MqlUnknownPathException e) {
                // do nothing as we want to check all arguments
            }
        }
        // Reached only when every argument lacked a value or threw one of the caught exceptions.
        return MissingDatum.VALUE;
    }

}
