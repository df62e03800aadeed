/*
 * Turns the input datum into a stream of items and hands that stream, wrapped with the input, to
 * the child stream function. Under dummy-datum handling, array inputs map a null or missing array
 * to an empty stream outside an aggregation context, and otherwise map a null, missing or empty
 * array to a single dummy item built from the item schema. Each real item is marked as start of
 * stream and tagged with the stream id when one is set.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

public class FromFunction extends AbstractIterFunction implements MqlSingleFunction {

    public FromFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        boolean emptyStream = false;
        Stream<MqlDatum> stream;
        // NOTE:
        // it's allowed to treat missingDatum as empty stream for FROM when aggregation context does not exist.
        if (isDummyDatumEnabled() && (!isAggContext() || isAggCtxWithDefaultResult()) && isArrayOfDatumProvider(input)) {
            ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) input);
            // Example: outside an aggregation context a missing array gives no rows, but an empty
            // array fails this test and falls to the dummy branch; inside an aggregation context
            // with a default result, even a missing array yields one dummy row.
            if (arrayOfDatum.isNullOrMissing() && (!isAggContext())) {
                stream = Stream.empty();
                emptyStream = true;
            } else if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                DummyDatum dummyDatum = generateDummyDatum(input, arrayOfDatum.getItemSchema());
                stream = Stream.of(dummyDatum);
                emptyStream = true;
            } else {
                stream = arrayOfDatum.getStream();
            }
        } else {
            stream = getStream(input);
        }

        // Empty and dummy streams skip the marking, so only real items are flagged; the mapping
        // runs lazily, checking cancellation once per item.
        if (!emptyStream) {
            stream = stream.map(datum -> {
                checkCanceled();
                MqlDatum dat = setStartOfStream(datum, true);
                return hasStreamId() ? setStreamId(dat, getStreamId()) : dat;
            });
        }
        return getChildAsStreamFunction().apply(newMqlStreamDatum(stream, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFrom(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        if (getSourcePath() != null) {
            print("from", buf, getSourcePath(), optional(getAlias()));
        } else {
            print("from", buf, getSourceNode(), optional(getAlias()));
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FromFunction copy = new FromFunction(copy(getIterParam()));
        // The default-result flag is carried over only when the source is in an aggregation
        // context.
        if (isAggContext()) {
            copy.setAggCtxWithDefaultResult(isAggCtxWithDefaultResult());
        }
        return copy;
    }
}
