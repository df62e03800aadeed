/*
 * Runs a SET statement on a single datum. applySet performs the assignment. If there is a child
 * function, the child's result on the same input datum is returned; otherwise the datum produced
 * by applySet is returned. Array and map updates are delegated to the datum adapter with the flag
 * set to true.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

public class SetSingleFunction extends AbstractSetFunction implements MqlSingleFunction {

    public SetSingleFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates, ELNode exprNode) {
        super(variable, hpathNodeWithPredicates, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        MqlDatum outputMqlDatum = applySet(datum);
        if (hasChildren()) {
            // The child receives the original input datum, not the datum returned by applySet.
            return getChildAsSingleFunction().apply(datum);
        }
        return outputMqlDatum;
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new SetSingleFunction(getVariable(), (HPathNodeWithPredicates) copy(getHpathNodeWithPredicates()), copy(getExprNode()));
    }

    @Override
    public Object updateArrayVariable(Object globalValue, Object value, int index) {
        // A new array, as in SetStreamFunction: a SET in a block runs for each row, and the rows
        // already built keep the array they were given.
        return getContext().getDatumConfig().getDatumAdapter().setArrayItem(globalValue, index, value, true);
    }

    /**
     * Passes true to setMapEntry, matching the array update above and SetStreamFunction.
     */
    @Override
    public Object updateMapVariable(Object globalValue, String key, Object value) {
        return getContext().getDatumConfig().getDatumAdapter().setMapEntry(globalValue, key, value, true);
    }

}
