/*
 * Runs a recursive iteration. Items read from a source path each go through the chain of child
 * functions, and what that chain yields is read again at a recursive path, level after level.
 * Every item that passes an optional WHERE is gathered into one shared list. prepareIfNeeded must
 * run before recursiveIter: it rewrites the single-child chain once, putting
 * TemporaryCollectFunction stops after the WHERE and before the first end function. When the
 * recursive path has several steps, it also inserts UnnestFunction steps before that end function.
 * The depth and parent variables, when set, are stored on each item before it goes through the
 * chain.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.impl.datum.InternalDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

public abstract class AbstractRecursiveIterFunction extends AbstractIterFunction {

    /**
     * Path read on each item below the top level to find its children, used when no intermediate
     * paths are set.
     */
    protected String recursivePath;
    // Used by recursive-child
    protected String[] intermediatePaths;
    /**
     * Name under which each item below the top level gets the value of its recursive parent; null
     * turns this off.
     */
    protected String parentVariable;
    /**
     * Name under which each item gets its depth, 0 for the top level; null turns this off.
     */
    protected String depthVariable;
    /**
     * The last WHERE found above the end function, set only by prepareIfNeeded; null when there is
     * none.
     */
    protected WhereFunction recursiveWhereFunction;
    /**
     * First end function below this one; it is non-null after prepareIfNeeded, which then returns
     * at once on later calls.
     */
    protected MqlStreamFunction recursiveEndFunction;

    private boolean recursiveOn;

    protected AbstractRecursiveIterFunction(IterParam iterParam, String recursivePath) {
        super(iterParam);
        this.recursivePath = recursivePath;
    }

    public String getRecursivePath() {
        return recursivePath;
    }

    public boolean hasParentVariable() {
        return parentVariable != null;
    }

    public String getParentVariable() {
        return parentVariable;
    }

    public void setParentVariable(String parentVariable) {
        this.parentVariable = parentVariable;
    }

    public boolean hasDepthVariable() {
        return depthVariable != null;
    }

    public String getDepthVariable() {
        return depthVariable;
    }

    public void setDepthVariable(String depthVariable) {
        this.depthVariable = depthVariable;
    }

    public void setIntermediatePaths(String[] intermediatePaths) {
        this.intermediatePaths = intermediatePaths;
    }

    public boolean isRecursiveOn() {
        return recursiveOn;
    }

    public void setRecursiveOn(boolean recursiveOn) {
        this.recursiveOn = recursiveOn;
    }

    /**
     * Marks where one level of the recursion stops: the first such function below this one becomes
     * the end function, and recursiveIter does not reach it or the functions after it.
     */
    protected boolean isRecursiveEndFunction(AbstractMqlFunction function) {
        return (function instanceof AbstractCollectFunction
                || function instanceof AbstractIterFunction
                || function instanceof OrderByFunction
                || function instanceof MultiOrderByFunction
                || function instanceof LimitFunction
                || function instanceof OffsetFunction);
    }

    protected void prepareIfNeeded() {
        // The tree is rewritten only once; a second pass would insert another set of extra
        // functions.
        if (recursiveEndFunction != null) {
            return;
        }

        AbstractMqlFunction mqlFunc = this;
        WhereFunction whereFunc = null;
        AbstractMqlFunction endFunc = null;
        // Walks down through single children only; a WHERE below the end function is never seen,
        // and if several WHEREs come before it, the last one is kept.
        while (mqlFunc.hasSingleChild()) {
            mqlFunc = mqlFunc.getSingleChild();
            if (isRecursiveEndFunction(mqlFunc)) {
                endFunc = mqlFunc;
                break;
            } else if (mqlFunc instanceof WhereFunction) {
                whereFunc = (WhereFunction) mqlFunc;
            }
        }
        // recursive where
        if (whereFunc != null) {
            // insert a TemporaryCollectFunction between WhereFunction and its child
            TemporaryCollectFunction afterWhereFunc = new TemporaryCollectFunction();
            AbstractMqlFunction whereChild = whereFunc.getChild(0); // only one child for WhereFunction
            whereFunc.removeChild(whereChild);
            whereFunc.addChild(afterWhereFunc);
            afterWhereFunc.setParent(whereFunc);
            afterWhereFunc.addChild(whereChild);
            whereChild.setParent(afterWhereFunc);

            // The inserted TemporaryCollectFunction does not pass items on, so applying the chain
            // from this function's child stops right after the WHERE and tells recursiveIter
            // whether an item passed.
            this.recursiveWhereFunction = whereFunc;
        }
        // insert intermediate unnest functions for recursive child
        if (intermediatePaths != null) {
            AbstractMqlFunction parentFunc = endFunc.getParent();
            parentFunc.removeChild(endFunc);
            endFunc.setParent(null);
            // All paths but the last become UnnestFunction steps, chained in order under the end
            // function's old parent; the last path is read through getNextRecursivePath at the
            // next depth.
            for (int i = 0; i < intermediatePaths.length - 1; i++) {
                String intermediatePath = intermediatePaths[i];
                UnnestFunction unnestFunc = new UnnestFunction(new IterParam(null, intermediatePath, null)) {
                    @Override
                    protected ArrayOfDatumProvider.ArrayOfDatum getArrayOfDatum(ArrayOfDatumProvider provider,
                            IterParam param) {
                        // Read in the item only, as the recursive path is: an item without it
                        // must not take its ancestor's (endless recursion).
                        return provider.getArray(param.getSourceHPath(), param.getAlias(), true);
                    }
                };
                // Inserted steps get this function's context, so they evaluate in the same
                // interpreter context.
                unnestFunc.setContext(getContext());
                parentFunc.addChild(unnestFunc);
                unnestFunc.setParent(parentFunc);
                parentFunc = unnestFunc;
            }
            parentFunc.addChild(endFunc);
            endFunc.setParent(parentFunc);
        }
        // add a TemporaryCollectFunction as the parent of recEndFunc
        TemporaryCollectFunction beforeRecEndFunc = new TemporaryCollectFunction();
        AbstractMqlFunction endFuncParent = endFunc.getParent();
        endFuncParent.removeChild(endFunc);
        endFuncParent.addChild(beforeRecEndFunc);
        beforeRecEndFunc.setParent(endFuncParent);
        beforeRecEndFunc.addChild(endFunc);
        endFunc.setParent(beforeRecEndFunc);

        // Kept as a reference; recursiveIter itself never calls it, since the chain stops at
        // beforeRecEndFunc.
        this.recursiveEndFunction = (MqlStreamFunction) endFunc;
    }

    /**
     * Each item goes through the child functions, and then its own children, before the next
     * item: the items are numbered and visited in depth-first order. visited gets the items that
     * pass the WHERE; the children of the other items are still visited. The returned stream is
     * empty.
     */
    protected Stream<MqlDatum> recursiveIter(MqlDatum datum, int depth, List<MqlDatum> visited) {
        checkCanceled();
        ArrayOfDatumProvider arrayProvider = asArrayProvider(datum);
        // The top level (depth 0) reads the source path; deeper levels read the next recursive
        // path inside the item only.
        ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum(arrayProvider, depth > 0);
        if (arrayOfDatum.isNullOrMissingOrEmpty()) {
            return Stream.empty();
        }
        List<MqlDatum> datumList = arrayOfDatum.asList();
        if (depthVariable != null) {
            // Depth is stored before the items run through the chain, so functions in the chain
            // can read it.
            datumList
                    .forEach(d -> asStoreDatum(d).storeValue(depthVariable, depth));
        }
        // Top-level items have no recursive parent, so the parent variable is left unset for them.
        if (parentVariable != null && depth > 0) {
            datumList.forEach(dat -> {
                MqlDatum parentDatum = getRecursiveParent(dat);
                if (parentDatum != null) {
                    asStoreDatum(dat).storeValue(parentVariable, parentDatum.getValue());
                }
            });
        }
        for (MqlDatum item : datumList) {
            // Reset for each item, because the WHERE branch below switches it to the function
            // under the WHERE.
            MqlStreamFunction childFunc = this.getChildAsStreamFunction();
            if (recursiveWhereFunction != null) {
                checkCanceled();
                // A missing result means the where filter removed the item.
                if (!MissingDatum.isMissingDatum(childFunc.apply(newMqlStreamDatum(Stream.of(item), datum)))) {
                    visited.add(item);
                }
                // next function of recursiveWhereFunction
                childFunc = recursiveWhereFunction.getSingleChild().getChildAsStreamFunction();
            } else {
                visited.add(item);
            }
            // the items the chain gives before recEndFunc hold the next recursive path
            checkCanceled();
            // With a WHERE, this second call starts below it, so the WHERE and the functions above
            // it are not run again for the item; a missing result means nothing came out for the
            // next level.
            MqlDatum resultDatum = childFunc.apply(newMqlStreamDatum(Stream.of(item), datum));
            // Each datum the chain gave is searched for children at depth + 1; the returned stream
            // is ignored, since results build up in visited.
            if (!MissingDatum.isMissingDatum(resultDatum)) {
                ((ListDatum) resultDatum).asList().forEach(d -> recursiveIter(d, depth + 1, visited));
            }
        }
        return Stream.empty();
    }

    /**
     * Starts the numbering of the INDEX, if any, once for a traversal (see IndexFunction.apply).
     */
    protected void initializeIndex(MqlDatum datum) {
        if (getSingleChild() instanceof IndexFunction indexFunction) {
            indexFunction.initializeIndexVariable(datum);
        }
    }

    /**
     * The last intermediate path, because the ones before it are walked by the inserted
     * UnnestFunction steps; e.g. {"a","b"} gives "b".
     */
    protected String getNextRecursivePath() {
        return intermediatePaths != null ? intermediatePaths[intermediatePaths.length - 1] : recursivePath;
    }

    /**
     * withRecursivePath is true below the top level; the extra true argument keeps the read inside
     * the item, as the inserted unnest steps do.
     */
    protected ArrayOfDatumProvider.ArrayOfDatum getArrayOfDatum(
            ArrayOfDatumProvider arrayProvider, boolean withRecursivePath) {
        if (withRecursivePath) {
            return arrayProvider.getArray(getNextRecursivePath(), getAlias(), true);
        } else {
            return arrayProvider.getArray(getSourcePath(), getAlias());
        }
    }

    /**
     * Number of path steps between an item and its recursive parent: one per intermediate path,
     * else 1.
     */
    protected int getRecursionDepth() {
        return intermediatePaths != null ? intermediatePaths.length : 1;
    }

    /**
     * Climbs getRecursionDepth() parents from the datum; e.g. with intermediate paths {"a","b"} it
     * goes up two levels. A datum with no parent gives null.
     */
    protected MqlDatum getRecursiveParent(MqlDatum datum) {
        MqlDatum parent = datum.hasParent() ? datum : null;
        int depth = getRecursionDepth();
        while (datum.hasParent() && depth > 0) {
            parent = parent.getParent();
            depth--;
        }
        return parent;
    }

    /**
     * A stop point in the rewritten chain: it gathers the stream into a ListDatum and passes
     * nothing to its child. Dummy data are dropped, and an empty result becomes a missing datum,
     * which recursiveIter reads as no match or no next level. Visiting or copying it throws
     * UnsupportedOperationException.
     */
    protected class TemporaryCollectFunction extends AbstractMqlFunction implements MqlStreamFunction {
        @Override
        public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
            List<MqlDatum> intermediateDatumList = mqlStreamDatum.filter(d -> !MqlDatumUtils.isDummyDatum(d))
                    .collect(Collectors.toList());
            if (intermediateDatumList.isEmpty()) {
                return missingDatum();
            }
            return new ListDatum(intermediateDatumList);
        }

        @Override
        public <T> T accept(MqlFunctionsVisitor<T> visitor) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void print(StringBuilder buf) {
            print("temporaryCollect", buf);
        }

        @Override
        protected AbstractMqlFunction doCopy() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps the gathered items; getValue returns the same list as asList.
     */
    protected static class ListDatum extends InternalDatum {
        private static final String ERROR_MSG_KEY = "listDatum";

        private List<MqlDatum> datumList;

        public ListDatum(List<MqlDatum> datumList) {
            super(ERROR_MSG_KEY);
            this.datumList = datumList;
        }

        @Override
        public Object getValue() {
            return datumList;
        }

        public List<MqlDatum> asList() {
            return datumList;
        }

        public Stream<MqlDatum> asStream() {
            return datumList.stream();
        }
    }

}
