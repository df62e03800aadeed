/*
 * Flattens a stream. Each input datum is replaced by the items of its iterated source, and each
 * item is tagged with this function's stream id. The flattened stream is then passed to the child
 * stream function. Dummy datums are kept flowing: a dummy input whose source cannot be resolved
 * passes through as itself. When dummy datums are enabled, an input holding a null, missing or
 * empty array yields one dummy datum instead of no items.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * mql.unnest()
 */
public class UnnestFunction extends AbstractIterFunction implements MqlStreamFunction {

    public UnnestFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum nestedStream = mqlStreamDatum.mqlFlatMap(datum -> {
            checkCanceled();
            Stream<MqlDatum> stream;
            // For a dummy input, a missing value or unknown path is not an error; the dummy itself
            // becomes the single item, so downstream functions still see a row.
            if (MqlDatumUtils.isDummyDatum(datum)) {
                try {
                    stream = getStream(datum);
                } catch (MissingValueException | MqlUnknownPathException e) {
                    stream = Stream.of(datum);
                }
            } else {
                // With dummy datums enabled, an array that is null, missing or empty gives one
                // dummy built from the item schema. For example, an input holding [] yields one
                // dummy item instead of zero.
                if (isDummyDatumEnabled() && isArrayOfDatumProvider(datum)) {
                    ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) datum);
                    if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                        DummyDatum dummyDatum = generateDummyDatum(datum, arrayOfDatum.getItemSchema());
                        stream = Stream.of(dummyDatum);
                    } else {
                        stream = arrayOfDatum.getStream();
                    }
                } else {
                    stream = getStream(datum);
                }
            }
            // Every emitted item, including a passed-through or generated dummy, gets this
            // function's stream id.
            stream = stream.map(d -> {
                checkCanceled();
                return setStreamId(d, getStreamId());
            });
            return stream;
        });
        return getChildAsStreamFunction().apply(nestedStream);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnnest(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Prints the source path when one is set; otherwise it prints the source expression node.
        if (getSourcePath() != null) {
            print("unnest", buf, getSourcePath(),
                    optional(getAlias()));
        } else {
            print("unnest", buf, getSourceNode(),
                    optional(getAlias()));
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new UnnestFunction(copy(getIterParam()));
    }

}
