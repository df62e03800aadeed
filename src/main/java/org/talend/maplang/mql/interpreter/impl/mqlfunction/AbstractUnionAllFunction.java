/*
 * Concatenates the results of all child functions, each applied to the same input, into one array,
 * or into map entries when mapEntries is set. A result that is a single item is added as one
 * element; any other result has its items added one by one.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public abstract class AbstractUnionAllFunction extends AbstractArrayFunction
        implements MqlSingleFunction {

    private boolean mapEntries;

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    public boolean isMapEntries() {
        return mapEntries;
    }

    public abstract String getUnionName();

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = getArrayMapDatumBuilder(mapEntries);
        for (int i = 0; i < getChildrenSize(); i++) {
            if (hasMainFunctionParent()) {
                // Under a main function, each child's output sits under its own element path "#0",
                // "#1", and so on; the finally block leaves that path even when the child throws.
                getContext().enterOutputElement("#" + i);
            }
            try {
                MqlSingleFunction child = getChildAsSingleFunction(i);
                MqlDatum result = child.apply(input);
                if (isSingleItem(result)) {
                    arrayBuilder.addItem(result, getContext().getCurrentOutputElementPath());
                } else {
                    arrayBuilder.addAllItems(result, getContext().getCurrentOutputElementPath());
                }
            } finally {
                if (hasMainFunctionParent()) {
                    getContext().exitOutputElement();
                }
            }
        }
        return arrayBuilder.build();
    }

    protected void finalizeUnionAllFunctionCopy(AbstractUnionAllFunction copy) {
        copy.setMapEntries(mapEntries);
    }

}
