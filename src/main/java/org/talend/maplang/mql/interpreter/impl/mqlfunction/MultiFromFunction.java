package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * A FROM over several iteration parameters: the items of the first source are cross-joined with
 * the items of the following ones, and the resulting stream is passed to the child stream
 * function.
 */
public class MultiFromFunction extends AbstractMultiIterFunction implements MqlSingleFunction {

    public MultiFromFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // This marks a stream with no real item, either nothing or one dummy datum, so that no
        // item is flagged as the start of the stream.
        boolean emptyStream = false;
        Stream<MqlDatum> stream;
        // The first source is read as FromFunction reads its single one.
        if (isDummyDatumEnabled() && (!isAggContext() || isAggCtxWithDefaultResult()) && isArrayOfDatumProvider(input)) {
            ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) input);
            // In an aggregation context with a default result, null or missing falls to the next
            // branch and gets a dummy item instead of nothing.
            if (arrayOfDatum.isNullOrMissing() && (!isAggContext())) {
                stream = Stream.empty();
                emptyStream = true;
            } else if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                // Under the outer condition, an empty array always gets one dummy item, so the
                // following sources and the child still run once.
                DummyDatum dummyDatum = generateDummyDatum(input, arrayOfDatum.getItemSchema());
                stream = Stream.of(dummyDatum);
                emptyStream = true;
            } else {
                stream = arrayOfDatum.getStream();
            }
        } else {
            stream = getStream(input);
        }
        if (!emptyStream) {
            // The mapping is lazy, so cancellation is checked as each item is consumed.
            stream = stream.map(datum -> {
                checkCanceled();
                return setStartOfStream(datum, true);
            });
        }
        // Each item is then combined with the items of the next iteration parameters.
        Stream<MqlDatum> multiStream = getExtraStream(stream, input, getIterParam().next());
        return getChildAsStreamFunction().apply(newMqlStreamDatum(multiStream, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        // A multi-source FROM is visited through visitMultiFrom, not visitFrom.
        return visitor.visitMultiFrom(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printIter("multiFrom", buf, getIterParam());
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new MultiFromFunction(copy(getIterParam()));
    }
}
