/*
 * Reduces a whole input stream to one datum. Each row goes through the single child function, the
 * outputs are optionally sorted, and the last non-missing output is kept as the result. When no
 * row produced a value, the nearest enclosing iteration function may supply a dummy row for
 * aggregations that have a default result. A missing or null result is finally turned into a plain
 * single datum.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;

/**
 * It collects all the records in the input MqlStreamDatum to one result. Use it when you want to make an aggregation
 * over all the records of input MqlStreamDatum's DatumStream.
 */
public class FullAggregationCollectFunction extends AbstractCollectFunction {

    @Override
    public MqlDatum apply(MqlStreamDatum inputStreamDatum) {
        checkCanceled();
        // Aggregation variables for this function are reset on every call, before any row is
        // mapped.
        getContext().getAggregationVariableManager().reset(this);

        Function<MqlDatum, MqlDatum> mappingFunc = (input -> {
            checkCanceled();
            return getChildAsSingleFunction().apply(input);
        });

        MqlStreamDatum outputStream = inputStreamDatum.mqlMap(mappingFunc);
        if (hasOrderByNodes()) {
            // Sorting happens after mapping, so the comparator orders child outputs, and the last
            // one in that order becomes the result.
            outputStream = outputStream.sorted(getOutputComparator());
        }
        AggContainer aggResult = outputStream.collect(getAggCollector());
        MqlDatum result = aggResult.getValue();
        AbstractMqlFunction parent = getParent();
        // Climbs parents to the first AbstractIterFunction; parent stays null when there is none,
        // and the dummy step is then skipped.
        while (parent != null && !(parent instanceof AbstractIterFunction)) {
            parent = parent.getParent();
        }
        // No row reached the aggregation (a WHERE kept none): as FROM does for an empty array, an
        // aggregation with a default result (count gives 0) is evaluated over a dummy row.
        if (MissingDatum.isMissingDatum(result) && parent != null) {
            AbstractIterFunction iterFunction = (AbstractIterFunction) parent;
            if (iterFunction.isDummyDatumEnabled() && iterFunction.isAggCtxWithDefaultResult()) {
                result = getChildAsSingleFunction().apply(iterFunction.generateDummyDatum(inputStreamDatum, null));
            }
        }
        // Null, missing or null-valued results are rewrapped as a new single datum holding the
        // result's value, or null when result itself is null.
        if ((result == null) || MissingDatum.isMissingDatum(result) || Objects.isNull(result.getValue())) {
            Object defaultValue = (result != null) ? result.getValue() : null;
            return newSingleDatum(defaultValue, getOutputMqlSchema(defaultValue));
        }
        return result;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFullAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("fullAggregation", buf);
    }

    /*
     * Local collector keeping the last non-missing datum of the stream.
     */
    private Collector<MqlDatum, AggContainer, AggContainer> getAggCollector() {
        BiConsumer<AggContainer, MqlDatum> accumulator = ((aggContainer, value) -> {
            // Missing outputs never overwrite an earlier value, so a stream of only missing rows
            // leaves the initial MissingDatum in place.
            if (isMissingDatum(value)) {
                return;
            }
            aggContainer.setValue(value);
        });

        return Collector.of(getSupplier(), accumulator, combiner);
    }

    /**
     * The stream library calls a combiner only when merging partial results of a parallel stream;
     * this one keeps the first container.
     */
    private static BinaryOperator<AggContainer> combiner = (ac1, ac2) -> {
        return ac1;
    };

    private Supplier<AggContainer> getSupplier() {
        return AggContainer::new;
    }

    static private class AggContainer {

        /**
         * Starts as missing, so an empty stream yields a missing result, which apply then handles.
         */
        private MqlDatum value = new MissingDatum();

        public AggContainer() {
        }

        public MqlDatum getValue() {
            return value;
        }

        public void setValue(MqlDatum value) {
            this.value = value;
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FullAggregationCollectFunction copy = new FullAggregationCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
