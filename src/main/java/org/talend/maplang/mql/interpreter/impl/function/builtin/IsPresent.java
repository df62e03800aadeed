/*
 * Implements the query-language isPresent test, the opposite of isMissing: it returns true only
 * when its single argument evaluates to a value that is not missing. The node is evaluated inside
 * extendedCall, so evaluation failures become a false result. The schema is a fixed boolean, it
 * never aggregates, and the plain call throws.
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

public class IsPresent extends AbstractDsqlFunction {

    public static final String NAME = "isPresent";

    public IsPresent() {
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
        // Set to null only to satisfy definite assignment. The final check is reached only after
        // evaluation has stored a value here.
        Object value = null;
        try {
            // MissingValueException and MqlUnknownPathException during evaluation both mean
            // absent, so the result is false without looking at a value. Other exceptions
            // propagate.
            value = ((ExprValue) argNode.accept(evalVisitor)).getValue();
        } catch (MissingValueException e) {
            return false;
        } catch (MqlUnknownPathException e) {
            return false;
        }
        // An evaluated value is still compared with MissingDatum, so a missing marker returned as
        // a normal value also gives false.
        return !MissingDatum.isMissingValue(value);
    }

    /**
     * Pre-evaluated arguments are not accepted, because the absent cases are only detected while
     * evaluating the node.
     */
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
