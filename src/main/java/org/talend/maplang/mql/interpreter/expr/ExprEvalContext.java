/*
 * Bundles what expression evaluation reads: the datum, optional stream info, the path search
 * policy and a flag marking output datums. The shorter constructors chain into the three-argument
 * one, which defaults stream info to null and the policy to FULL. outputDatum stays false unless
 * the four-argument constructor sets it. Fields are only set at construction.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;

public class ExprEvalContext {

    private MqlDatum datum;
    private StreamInfo streamInfo;
    private PathSearchPolicy pathSearchPolicy;
    private boolean outputDatum;

    public ExprEvalContext(MqlDatum datum) {
        // The cast selects the StreamInfo overload, because a bare null would match both
        // two-argument constructors ambiguously.
        this(datum, (StreamInfo) null);
    }

    public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo) {
        this(datum, streamInfo, PathSearchPolicy.FULL);
    }

    public ExprEvalContext(MqlDatum datum, PathSearchPolicy pathSearchPolicy) {
        this(datum, (StreamInfo) null, pathSearchPolicy);
    }

    public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo, PathSearchPolicy pathSearchPolicy) {
        this.datum = datum;
        this.streamInfo = streamInfo;
        this.pathSearchPolicy = pathSearchPolicy;
    }

    /**
     * outputDatum tells that the datum is an output datum, in which only output paths are read.
     */
    public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo, PathSearchPolicy pathSearchPolicy, boolean outputDatum) {
        this(datum, streamInfo, pathSearchPolicy);
        this.outputDatum = outputDatum;
    }

    public boolean hasDatum() {
        // A null datum is allowed, so callers check here before using getDatum.
        return datum != null;
    }

    public MqlDatum getDatum() {
        return datum;
    }

    public boolean hasStreamInfo() {
        return streamInfo != null;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public PathSearchPolicy getPathSearchPolicy() {
        return pathSearchPolicy;
    }

    public boolean isOutputDatum() {
        return outputDatum;
    }
}
