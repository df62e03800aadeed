/*
 * Implements the constantIfBlank query function, which yields its first argument unless it is
 * blank and otherwise evaluates and yields the second. call rejects plain argument values, so the
 * work happens in extendedCall, which takes the unevaluated argument nodes and evaluates them
 * through the visitor. Because of this, the second argument is evaluated only when the first turns
 * out to be blank. getResultSchema derives the static result type from the two argument schemas.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatumIndexOutOfBoundException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ConstantIfBlank extends AbstractExprLangFunction implements QueryLangFunction {

    public static final String NAME = "constantIfBlank";

    public ConstantIfBlank() {
        super(NAME, RESULT_ANY_CLASS);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        checkNbrOfArguments(argSchemas, 2);

        MqlSchema valueSchema = argSchemas[0];
        MqlSchema constSchema = argSchemas[1];

        // A null-typed constant adds no new type, so the value's schema is kept; for example
        // constantIfBlank(name, null) has the schema of name.
        if (constSchema.getSchemaType() == MqlSchema.SchemaType.NULL) {
            return valueSchema;
        }
        if (valueSchema.equals(constSchema)) {
            return valueSchema;
        }
        // Differing schemas: the result may be either one
        ChoiceMqlSchema choiceMqlSchema = new ChoiceMqlSchema();
        choiceMqlSchema.addSchema(valueSchema);
        choiceMqlSchema.addSchema(constSchema);
        return choiceMqlSchema;
    }

    /**
     * Always throws, because the function needs the argument nodes, which only extendedCall
     * receives.
     */
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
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
        checkNbrOfArguments(argNodes, 2);

        ELNode argNode1 = argNodes[0];
        Object value;
        // Lookup failures on the first argument are turned into blank markers instead of
        // propagating, so they trigger the fallback.
        try {
            value = ((ExprValue) argNode1.accept((ExprModelVisitor) evalVisitor)).getValue();
        } catch (MissingValueException e) {
            // A missing value becomes the MissingDatum marker, which the blank check below
            // recognises by identity.
            value = MissingDatum.VALUE;
        } catch (MqlUnknownPathException | MqlDatumIndexOutOfBoundException e) {
            // Unknown paths and out-of-range indexes count as null, so both fall back to the
            // constant.
            value = null;
        }
        // Blank means null, the missing marker or an empty string; a string of spaces such as " "
        // is not blank and is returned unchanged.
        if (value == null || value == MissingDatum.VALUE || (value instanceof String && ((String) value).isEmpty())) {
            ELNode argNode2 = argNodes[1];
            // The second argument is evaluated only here, so any exception it raises propagates to
            // the caller.
            value = ((ExprValue) argNode2.accept((ExprModelVisitor) evalVisitor)).getValue();
        }
        return value;
    }
}
