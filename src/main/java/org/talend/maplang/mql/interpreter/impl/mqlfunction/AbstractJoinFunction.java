/*
 * Join functions pull a stream from a source, trying the input datum first and falling back to the
 * main datum, and merge each streamed datum into the main datum using a JoinKind. The join
 * condition expression and an optional index-variable expression are linked to the function's EL
 * nodes when they are set. When an index variable is present, initializeIndexVariable sets its
 * start value from an evaluated expression, and handleIndex bumps a shared counter for each datum
 * and stores the value on the joined datum. Stream work is lazy, so cancellation is checked as
 * each element is consumed.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.JoinKind;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;

public abstract class AbstractJoinFunction extends AbstractIterFunction implements MqlStreamFunction {

    private ELNode joinConditionExpr;

    private IndexVariableNode indexVariableNode;

    protected AbstractJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam);
        this.joinConditionExpr = joinConditionExpr;
        linkToELNode(joinConditionExpr);
    }

    public ELNode getJoinConditionExpr() {
        return joinConditionExpr;
    }

    public void setIndexVariableNode(IndexVariableNode indexVariableNode) {
        this.indexVariableNode = indexVariableNode;
        // The argument is dereferenced right away, so passing null throws instead of clearing the
        // index variable.
        linkToELNode(indexVariableNode.getELNode());
    }

    protected Stream<MqlDatum> joinStream(MqlDatum inputDatum, MqlDatum mainDatum, JoinKind joinKind) {
        // getSourcePath is null when the iteration source is only an expression, in which case the
        // expression node is used.
        Stream<MqlDatum> joinStream = getJoinStream(inputDatum, mainDatum, getSourceNode(), getSourcePath(),
                getAlias());
        return joinStream.map((datum) -> {
            // Runs per element while the lazy stream is consumed, so a cancel stops a long join
            // midway.
            checkCanceled();
            MqlDatum dat = datum;
            if (hasStreamId()) {
                // The stream id is stamped on the streamed item before it is merged into the main
                // datum.
                dat = setStreamId(dat, getStreamId());
            }
            return mainDatum.join(dat, joinKind);
        });
    }

    protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, ELNode sourceNode, String sourcePath,
            String joinAlias) {
        if (sourcePath != null) {
            // use h-path first
            return getJoinStream(input, item, sourcePath, joinAlias);
        } else {
            return getJoinStream(input, item, sourceNode, joinAlias);
        }
    }

    protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, String sourcePath, String joinAlias) {
        Stream<MqlDatum> joinStream = null;
        // A MqlDatumException from the input datum is treated like a null stream and triggers the
        // fallback; exceptions from the main datum are not caught.
        try {
            //  try get stream from input mqlDatum
            joinStream = input.getStream(sourcePath, joinAlias);
        } catch (MqlDatumException e) {
            joinStream = null;
        }
        if (joinStream == null) {
            // try get stream from main mqlDatum
            joinStream = item.getStream(sourcePath, joinAlias);
        }
        return joinStream;
    }

    protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, ELNode sourceNode, String joinAlias) {
        Stream<MqlDatum> joinStream = null;
        // Same fallback as the path-based variant, keyed by the expression node instead.
        try {
            //  try get stream from input mqlDatum
            joinStream = input.getStream(sourceNode, joinAlias);
        } catch (MqlDatumException e) {
            joinStream = null;
        }
        if (joinStream == null) {
            // try get stream from main mqlDatum
            joinStream = item.getStream(sourceNode, joinAlias);
        }
        return joinStream;
    }

    protected boolean needHandleIndex() {
        return indexVariableNode != null;
    }

    protected Stream<MqlDatum> handleIndex(Stream<MqlDatum> joinStream) {
        // The variable name is null when no index node was set.
        String indexVariable = indexVariableNode != null ? indexVariableNode.getIndexVariable() : null;
        return joinStream.map((datum) -> {
            checkCanceled();
            // The counter lives in the core variable manager under the variable name, so it
            // advances once per consumed datum across the whole stream; each datum is assumed to
            // be a join datum and is returned unchanged after the index is stored on its joined
            // side.
            int index = getContext().getCoreVariableManager().incrementIndex(indexVariable);
            asStoreDatum(asJoinDatum(datum).getJoinedDatum()).storeValue(indexVariable, index);
            return datum;
        });
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitJoin(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Only the source path is printed here, not the source expression node.
        args(buf, getSourcePath(), optional(getAlias()), optional(indexVariableNode), joinConditionExpr);
    }

    protected void finalizeJoinFuncCopy(AbstractJoinFunction copy) {
        // The copy gets the same index node instance; the join condition is carried by the copy's
        // constructor.
        if (indexVariableNode != null) {
            copy.setIndexVariableNode(indexVariableNode);
        }
    }

    void initializeIndexVariable(MqlDatum mqlDatum) {
        if (indexVariableNode != null && indexVariableNode.hasStartValue()) {
            // The start value is evaluated against the datum passed in, so it can depend on that
            // datum's fields.
            Object startIndex = getContext().evalExpr(indexVariableNode.getELNode(), new ExprEvalContext(mqlDatum));
            try {
                ExprValue exprValue = getContext().getMqlExprValueFactory().create(startIndex);
                Object intValue = exprValue.intValue();
                // A null integer value leaves the index start value as it was.
                if (intValue != null) {
                    getContext().getCoreVariableManager().initializeIndexVarStartValue(
                            indexVariableNode.getIndexVariable(), (Integer) intValue);
                }
            } catch (ExprValueException e) {
                // An unusable start value is logged rather than thrown, so the join continues with
                // the manager's existing start value.
                MqlFunctionException ex = new MqlFunctionException(
                        Messages.getMessage("MqlFunction.invalidStartIndexValue", startIndex), e);
                getContext().logException(ex);
            }
        }
    }
}
