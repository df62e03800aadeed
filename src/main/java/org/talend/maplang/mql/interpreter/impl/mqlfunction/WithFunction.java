/*
 * Binds a variable for the duration of a body. The first child is evaluated on the input datum,
 * and its value is converted to MQL form and stored under the variable on the datum's store. The
 * second child is then evaluated on the same datum, and its result is returned. There must be at
 * least two children; apply uses only the first two.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * mql.with("var", mql.with("var2", expr), ...)
 */
public class WithFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private String variable;

    public WithFunction(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        if (getChildrenSize() < 2) {
            // Fewer than two children means there is no value or no body, so apply throws before
            // evaluating anything.
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
        }
        Object value = null;
        try {
            // Stored in its MQL form, which keeps no schema (an Avro decimal needs one to be read).
            MqlDatum valueDatum = getChildAsSingleFunction(0).apply(datum);
            value = getContext().adaptToMql(valueDatum.getValue(), valueDatum.getMqlSchema());
        } catch (DSLException e) {
            MqlFunctionException ex = new MqlFunctionException(
                    Messages.getMessage("MqlFunction.cannotEvaluateForVariable", variable, e.getMessage()));
            getContext().logException(ex);
        }
        // The value is stored before the body runs, so the second child can read the variable.
        asStoreDatum(datum).storeValue(variable, value);
        return getChildAsSingleFunction(1).apply(datum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWith(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("with", buf);
        args(buf, variable);
        for (int i = 0; i < getChildrenSize(); i++) {
            // All children are printed, including any beyond the two that apply evaluates.
            next(buf, i);
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Only the variable name is set here; the copy's children are not set in this method.
        return new WithFunction(getVariable());
    }

}
