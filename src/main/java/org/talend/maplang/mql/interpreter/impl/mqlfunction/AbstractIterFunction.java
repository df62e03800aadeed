/*
 * Base behaviour for MQL functions that iterate over a source described by an IterParam, where the
 * source is either an h-path string or an expression node, optionally with an alias. The getStream
 * and getArrayOfDatum helpers resolve that source against a datum in a fixed order: the h-path
 * first, then a path the context converts from the expression, and only then the raw expression
 * node. A stream id and an aggregation-context flag are set on the instance from outside and read
 * by subclasses. IterParam values form a chain through next(), which linkToELNode and printIter
 * walk from the first element onwards.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.impl.datum.AbstractMqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractIterFunction extends AbstractMqlFunction {

    private IterParam iterParam;

    private StreamId streamId;

    private boolean aggContext;

    /**
     * Only meaningful once aggContext is true; both fields are written together by
     * setAggCtxWithDefaultResult.
     */
    private boolean aggCtxWithDefaultResult;

    public AbstractIterFunction(IterParam iterParam) {
        this.iterParam = iterParam;
        // Links the source node of every IterParam in the chain, not only the first one.
        linkToELNode(iterParam);
    }

    public IterParam getIterParam() {
        return iterParam;
    }

    public boolean hasExpressionSourceNode() {
        return iterParam.hasExpressionSourceNode();
    }

    public ELNode getSourceNode() {
        return iterParam.getSourceNode();
    }

    public boolean hasSourcePath() {
        return iterParam.hasSourceHPath();
    }

    public String getSourcePath() {
        return iterParam.getSourceHPath();
    }

    public String getAlias() {
        return iterParam.getAlias();
    }

    public Range getSourcePathRange() {
        return iterParam.getSourceHPathRange();
    }

    public Range getSourceRange() {
        return iterParam.getSourceRange();
    }

    public void setStreamId(StreamId streamId) {
        this.streamId = streamId;
    }

    protected boolean hasStreamId() {
        return streamId != null;
    }

    protected StreamId getStreamId() {
        return streamId;
    }

    protected boolean isAggContext() {
        return aggContext;
    }

    protected boolean isAggCtxWithDefaultResult() {
        return aggCtxWithDefaultResult;
    }

    public void setAggCtxWithDefaultResult(boolean aggCtxWithDefaultResult) {
        // Even a call with false marks the function as being in aggregation context, and nothing
        // here resets aggContext afterwards.
        aggContext = true;
        this.aggCtxWithDefaultResult = aggCtxWithDefaultResult;
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // The same schema is handed to the single child, so parent and child report the same
        // output schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    protected boolean isDummyDatumEnabled() {
        InterpreterConfig interpreterConfig = getContext().getInterpreterConfig();
        // Without an interpreter config, dummy datums are treated as enabled.
        return interpreterConfig != null ? interpreterConfig.isDummyDatumEnabled() : true;
    }

    protected boolean isArrayOfDatumProvider(MqlDatum datum) {
        return datum instanceof ArrayOfDatumProvider;
    }

    public MqlDatum setStreamId(MqlDatum datum, StreamId streamId) {
        // Only AbstractMqlDatum instances can carry a stream id; any other MqlDatum is returned
        // untouched, and the same instance is returned so the call fits inside Stream.map.
        if (datum instanceof AbstractMqlDatum) {
            ((AbstractMqlDatum) datum).setStreamId(streamId);
        }
        return datum;
    }

    public MqlDatum setStartOfStream(MqlDatum datum, boolean startOfStream) {
        // Same rule as setStreamId: datums that are not AbstractMqlDatum are returned without a
        // start-of-stream flag.
        if (datum instanceof AbstractMqlDatum) {
            ((AbstractMqlDatum) datum).setStartOfStream(startOfStream);
        }
        return datum;
    }

    protected ArrayOfDatumProvider.ArrayOfDatum getArrayOfDatum(ArrayOfDatumProvider arrayProvider) {
        return getArrayOfDatum(arrayProvider, iterParam);
    }

    protected ArrayOfDatumProvider.ArrayOfDatum getArrayOfDatum(ArrayOfDatumProvider arrayProvider,
            IterParam iterParam) {
        // Same resolution order as getStream, but against an ArrayOfDatumProvider instead of a
        // datum.
        if (iterParam.hasSourceHPath()) {
            return arrayProvider.getArray(iterParam.getSourceHPath(), iterParam.getAlias());
        } else {
            // A null path means the expression cannot be expressed as a path for this provider, so
            // the expression node itself is used.
            String path = getContext().convertToPathIfPossible(iterParam.getSourceNode(), arrayProvider);
            if (path != null) {
                return arrayProvider.getArray(path, iterParam.getAlias());
            } else {
                return arrayProvider.getArray(iterParam.getSourceNode(), iterParam.getAlias());
            }
        }
    }

    protected Stream<MqlDatum> getStream(MqlDatum datum) {
        return getStream(datum, iterParam);
    }

    protected Stream<MqlDatum> getStream(MqlDatum datum, IterParam iterParam) {
        Stream<MqlDatum> stream = null;
        // An explicit h-path wins over the expression node, and the alias is passed through
        // unchanged in every branch.
        if (iterParam.hasSourceHPath()) {
            stream = datum.getStream(iterParam.getSourceHPath(), iterParam.getAlias());
        } else {
            // try to convert expression to path
            String path = getContext().convertToPathIfPossible(iterParam.getSourceNode(), datum);
            if (path != null) {
                stream = datum.getStream(path, iterParam.getAlias());
            } else {
                stream = datum.getStream(iterParam.getSourceNode(), iterParam.getAlias());
            }
        }
        return stream;
    }

    protected DummyDatum generateDummyDatum(MqlDatum datum, MqlSchema mqlSchema) {
        return generateDummyDatum(datum, iterParam, mqlSchema);
    }

    protected DummyDatum generateDummyDatum(MqlDatum datum, IterParam iterParam, MqlSchema mqlSchema) {
        DummyDatum dummyDatum = null;
        // With an alias the dummy datum is built under that alias; otherwise the alias-free
        // constructor is used.
        if (iterParam.hasAlias()) {
            dummyDatum = new DummyDatum(getContext(), datum, iterParam.getAlias(), mqlSchema);
        } else {
            dummyDatum = new DummyDatum(getContext(), datum, mqlSchema);
        }
        return dummyDatum;
    }

    /**
     * Visits the first source node and then each following one through next(), so every expression
     * in the chain is linked exactly once per call.
     */
    protected final void linkToELNode(IterParam iterParam) {
        if (iterParam != null) {
            IterParam ip = iterParam;
            linkToELNode(ip.getSourceNode());
            while (ip.hasNext()) {
                ip = ip.next();
                linkToELNode(ip.getSourceNode());
            }
        }
    }

    protected IterParam copy(IterParam iterParam) {
        return iterParam.copy();
    }

    protected void printIter(String name, StringBuilder buf, IterParam iterParam) {
        func(name, buf);
        IterParam param = iterParam;
        print(buf, param);
        // Each further parameter is preceded by a comma, so a chain of two prints its first and
        // second entries separated by one comma, and next(buf) runs once after the last.
        while (param.hasNext()) {
            param = param.next();
            comma(buf);
            print(buf, param);
        }
        next(buf);
    }

    protected void print(StringBuilder buf, IterParam iterParam) {
        if (iterParam.hasSourceHPath()) {
            // The h-path form is printed when present; otherwise the expression node is printed,
            // each with the alias as an optional argument.
            args(buf, iterParam.getSourceHPath(), optional(iterParam.getAlias()));
        } else {
            args(buf, iterParam.getSourceNode(), optional(iterParam.getAlias()));
        }
    }
}
