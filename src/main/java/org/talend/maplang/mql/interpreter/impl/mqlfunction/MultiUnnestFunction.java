/*
 * Flattens a stream in which each item expands into a stream of its own, then hands the flattened
 * stream to the single child stream function. How an item expands depends on the item. If it is a
 * dummy datum, it stays as a lone item when no stream can be read from it. When dummy data are
 * enabled, a null, missing or empty array becomes one generated dummy datum carrying the array's
 * item schema. Each expanded stream is then passed with the next iteration parameter to
 * getExtraStream. Cancellation is checked once per call and again for each item.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * A MultiUnnest function has one multi-iteration parameters, which flattens a stream of multi-datum-streams into a new stream.
 */
public class MultiUnnestFunction extends AbstractMultiIterFunction implements MqlStreamFunction {

    public MultiUnnestFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum nestedStream = mqlStreamDatum.mqlFlatMap(new Function<MqlDatum, Stream<MqlDatum>>() {

            @Override
            public Stream<MqlDatum> apply(MqlDatum datum) {
                checkCanceled();
                Stream<MqlDatum> stream;
                if (MqlDatumUtils.isDummyDatum(datum)) {
                    try {
                        stream = getStream(datum);
                    } catch (MissingValueException | MqlUnknownPathException e) {
                        // A dummy datum with no readable path or value is passed through as a
                        // single item instead of failing the whole unnest.
                        stream = Stream.of(datum);
                    }
                } else if (isDummyDatumEnabled() && isArrayOfDatumProvider(datum)) {
                    ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) datum);
                    // An empty array would flatMap to nothing and drop the item, so a single dummy
                    // datum built from the item schema keeps a placeholder in the output.
                    if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                        DummyDatum dummyDatum = generateDummyDatum(datum, arrayOfDatum.getItemSchema());
                        stream = Stream.of(dummyDatum);
                    } else {
                        stream = arrayOfDatum.getStream();
                    }
                } else {
                    stream = getStream(datum);
                }
                // The following iteration parameter is passed, not the current one, which has just
                // produced this stream.
                return getExtraStream(stream, datum, getIterParam().next());
            }
        });
        return getChildAsStreamFunction().apply(nestedStream);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMultiUnnest(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printIter("multiUnnest", buf, getIterParam());
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new MultiUnnestFunction(copy(getIterParam()));
    }
}
