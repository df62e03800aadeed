/*
 * Unnests a stream recursively along recursivePath. Apply first prepares and indexes the input
 * stream. It then flat-maps each datum through recursiveIter starting at depth 0, which gathers
 * datums into a shared visited list. The flat-mapped stream is consumed fully to fill that list.
 * Only a stream over the visited list is handed to recursiveEndFunction.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * mql.unnestRecursive()
 */
public class UnnestRecursiveFunction extends AbstractRecursiveIterFunction implements MqlStreamFunction {

    public UnnestRecursiveFunction(IterParam iterParam, String recursivePath) {
        super(iterParam, recursivePath);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        prepareIfNeeded();
        initializeIndex(mqlStreamDatum);
        List<MqlDatum> visitedRecursiveDatumList = new ArrayList<>();
        // One visited list is shared across all input datums, so the end function receives the
        // items gathered from the whole input stream.
        MqlStreamDatum nestedStream = mqlStreamDatum.mqlFlatMap(datum -> recursiveIter(datum, 0, visitedRecursiveDatumList));
        // Here we should consume the start unnestRecursive's stream to get the complete visitedRecursiveDatumList
        // for the following nested filter and aggregation functions
        nestedStream.collect(Collectors.toList());
        // The results of the flat-mapped stream itself are discarded; the new stream is built from
        // the visited list, with the input stream passed as the second argument.
        return recursiveEndFunction.apply(newMqlStreamDatum(visitedRecursiveDatumList.stream(), mqlStreamDatum));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnnestRecursive(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("unnestRecursive", buf, getSourcePath(), optional(getAlias()), recursivePath, optional(depthVariable), optional(parentVariable));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The copy keeps only the iteration parameter and the recursive path.
        return new UnnestRecursiveFunction(copy(getIterParam()), recursivePath);
    }

}
