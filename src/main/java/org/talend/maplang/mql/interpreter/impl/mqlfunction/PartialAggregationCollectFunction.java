package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

/**
 * A PartialAggregation collect function collect all input singles into a stream,or a partial aggregation expression,
 * which will implicitly start a ”collect” operation since the hpath in the partial aggregation expression, which
 * usually starts with a stream variable,indicates a stream input.
 */
public class PartialAggregationCollectFunction extends AbstractCollectFunction {

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        // Every input item is gathered into a single collected output, and this function passes
        // nothing on to a child stream.
        return collect(mqlStreamDatum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitPartialAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("partialAggregation", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        PartialAggregationCollectFunction copy = new PartialAggregationCollectFunction();
        // Copying the collect state is required after construction, because the no-argument
        // constructor alone leaves it unset.
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
