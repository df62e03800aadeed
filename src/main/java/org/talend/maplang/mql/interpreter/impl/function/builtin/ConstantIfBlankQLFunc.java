/*
 * Returns the first argument's value unless that value is missing or blank, in which case the
 * second argument is evaluated and returned instead. The plain call always throws, and
 * needExtendedCall always returns true, so evaluation goes through extendedCall, which needs the
 * unevaluated nodes to run the fallback lazily. The result schema is the value's schema, or a
 * choice of the value and constant schemas when they differ.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConstantIfBlank;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Function that returns a constant value if the evaluated one is null or blank.
 *
 */
public class ConstantIfBlankQLFunc extends AbstractDsqlFunction {

    /** Name of the function. */
    public static final String NAME = "constantIfBlank";

    /**
     * Two arguments of any type: the value to test and the fallback constant.
     */
    private static final String[] ARGS_TYPES = DselArgType.ANY_ARRAY_2;

    public ConstantIfBlankQLFunc() {
        super(NAME, RESULT_ANY_CLASS, 2, ARGS_TYPES);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // No argument schemas give an unknown schema and one gives that schema. With two, a NULL
        // constant or an equal schema keeps the value's schema; otherwise the result may be
        // either, hence the ChoiceMqlSchema holding both.
        switch (argSchemas.length) {
        case 0:
            return MqlSchemaConstants.getUnknownSchema();
        case 1:
            return argSchemas[0];
        default:
            MqlSchema valueSchema = argSchemas[0];
            MqlSchema constSchema = argSchemas[1];
            if (constSchema.getSchemaType() == MqlSchema.SchemaType.NULL) {
                return valueSchema;
            }
            if (valueSchema.equals(constSchema)) {
                return valueSchema;
            }
            ChoiceMqlSchema choiceMqlSchema = new ChoiceMqlSchema();
            choiceMqlSchema.addSchema(valueSchema);
            choiceMqlSchema.addSchema(constSchema);
            return choiceMqlSchema;
        }
    }

    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct calls with already evaluated parameters are rejected, because the fallback needs
        // the argument nodes.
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
        // Exactly two arguments are required.
        checkNbrOfArguments(argNodes, 2);
        ELNode argNode1 = argNodes[0];
        Object value;
        try {
            // A missing value becomes MissingDatum, which always triggers the fallback. An unknown
            // path becomes null, which is then left to the isBlank test.
            value = ((ExprValue) argNode1.accept(evalVisitor)).getValue();
        } catch (MissingValueException e) {
            value = MissingDatum.VALUE;
        } catch (MqlUnknownPathException e) {
            value = null;
        }
        if (MissingDatum.isMissingValue(value) || ConstantIfBlank.isBlank(value)) {
            // The second argument is evaluated only when the fallback is needed, and any exception
            // it raises is not caught here.
            ELNode argNode2 = argNodes[1];
            value = ((ExprValue) argNode2.accept(evalVisitor)).getValue();
        }
        return value;
    }
}
