/*
 * Runs a SET statement on every datum of a stream and hands the stream to the child stream
 * function. Each datum passes through unchanged, since applySet is used only for its effect on
 * variables. Array and map updates are delegated to the datum adapter with the flag set to true,
 * the same as SetSingleFunction.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

public class SetStreamFunction extends AbstractSetFunction implements MqlStreamFunction {

    public SetStreamFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates, ELNode exprNode) {
        super(variable, hpathNodeWithPredicates, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // Cancellation is checked per datum as well as once up front, so a long stream can be
        // stopped between rows.
        MqlStreamDatum stream = mqlStreamDatum.mqlMap(datum -> {
            checkCanceled();
            applySet(datum);
            return datum;
        });
        return getChildAsStreamFunction().apply(stream);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new SetStreamFunction(getVariable(), (HPathNodeWithPredicates) copy(getHpathNodeWithPredicates()), copy(getExprNode()));
    }

    @Override
    public Object updateArrayVariable(Object globalValue, Object value, int index) {
        // Passes true to setArrayItem, the same flag SetSingleFunction uses for its per-row
        // arrays.
        return getContext().getDatumConfig().getDatumAdapter().setArrayItem(globalValue, index, value, true);
    }

    @Override
    public Object updateMapVariable(Object globalValue, String key, Object value) {
        return getContext().getDatumConfig().getDatumAdapter().setMapEntry(globalValue, key, value, true);
    }

}
