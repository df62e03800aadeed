/*
 * Stream step that, for each datum of the incoming stream, evaluates the expression node against
 * that datum in the interpreter context and stores the result on the datum under the variable
 * name. The mapped stream is then passed to the child stream function, whose result is returned.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

public class LetFunction extends AbstractVariableFunction implements MqlStreamFunction {

    public LetFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        MqlStreamDatum stream = mqlStreamDatum.mqlMap(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                Object value = getContext().evalExpr(getExprNode(), datum);
                // The same datum is returned after being changed, so later steps in the stream see
                // the stored variable on it.
                asStoreDatum(datum).storeValue(getVariable(), value);
                return datum;
            }
        });
        return getChildAsStreamFunction().apply(stream);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitLet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "let"); //$NON-NLS-1$
    }
}
