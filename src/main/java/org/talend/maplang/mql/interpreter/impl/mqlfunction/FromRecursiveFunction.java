/*
 * Walks a datum recursively along the recursive path and collects every visited datum into a list.
 * That list is then streamed, wrapped with the input, into the end function. The index is
 * initialized from the input before the walk begins.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

public class FromRecursiveFunction extends AbstractRecursiveIterFunction implements MqlSingleFunction {

    public FromRecursiveFunction(IterParam iterParam, String recursivePath) {
        super(iterParam, recursivePath);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        prepareIfNeeded();

        initializeIndex(datum);
        List<MqlDatum> visitedRecursiveDatumList = new ArrayList<>();
        // Visited data are collected into the list by recursiveIter.
        Stream<MqlDatum> nestedStream = recursiveIter(datum, 0, visitedRecursiveDatumList);

        // to make intermediate stream to be complete
        nestedStream.collect(Collectors.toList());

        return recursiveEndFunction.apply(newMqlStreamDatum(visitedRecursiveDatumList.stream(), datum));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFromRecursive(this);
    }


    @Override
    protected void print(StringBuilder buf) {
        print("fromRecursive", buf, getSourcePath(), optional(getAlias()), recursivePath, optional(depthVariable),
                optional(parentVariable));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new FromRecursiveFunction(copy(getIterParam()), recursivePath);
    }
}
