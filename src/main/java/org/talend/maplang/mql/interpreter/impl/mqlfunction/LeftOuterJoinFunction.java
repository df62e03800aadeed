/*
 * Left outer join: every input item is joined with its candidates, and the pairs are filtered by
 * the join condition. Each item then yields its matching pairs or, when none match, one row joined
 * with null. The result stream is wrapped in a new stream datum and handed to the single child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.JoinKind;
import org.talend.maplang.mql.parser.model.IterParam;

public class LeftOuterJoinFunction extends AbstractJoinFunction {

    public LeftOuterJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam, joinConditionExpr);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        Stream<MqlDatum> leftOuterJoinStream = mqlStreamDatum.map(datum -> {
            checkCanceled();
            initializeIndexVariable(datum);
            Stream<MqlDatum> tempJoinStream =
                    joinStream(mqlStreamDatum, datum, JoinKind.LEFT_OUTER);
            if (needHandleIndex()) {
                tempJoinStream = handleIndex(tempJoinStream);
            }
            Stream<MqlDatum> filteredTempJoinStream = tempJoinStream.filter(d -> {
                checkCanceled();
                return getContext().evalExprAsBoolean(getJoinConditionExpr(),
                        new ExprEvalContext(d));
            });
            // The matches are collected into a list rather than kept as a stream, because whether
            // any match exists must be known before choosing what to emit.
            List<MqlDatum> joinList = filteredTempJoinStream.collect(Collectors.toList());
            return new LeftOuterTempItem(datum, joinList);
        })
        .flatMap(item -> item.hasJoinedItems() ?
                item.getJoinList().stream() :
                Stream.of(item.getDatum().join(null, JoinKind.LEFT_OUTER)));
        return getChildAsStreamFunction().apply(mqlStreamDatum.newMqlStreamDatum(leftOuterJoinStream));
    }

    @Override
    protected void print(StringBuilder buf) {
        func("leftOuterJoin", buf);
        super.print(buf);
        next(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        LeftOuterJoinFunction copy = new LeftOuterJoinFunction(copy(getIterParam()), copy(getJoinConditionExpr()));
        finalizeJoinFuncCopy(copy);
        return copy;
    }

    /**
     * Pairs an outer item with its filtered matches between the map and flatMap steps.
     */
    private static class LeftOuterTempItem {
        private MqlDatum datum;
        
        private List<MqlDatum> joinList;

        public LeftOuterTempItem(MqlDatum datum, List<MqlDatum> joinList) {
            super();
            this.datum = datum;
            this.joinList = joinList;
        }

        /**
         * A null list counts as no matches, the same as an empty one.
         */
        public boolean hasJoinedItems() {
            return joinList != null && !joinList.isEmpty();
        }

        public MqlDatum getDatum() {
            return datum;
        }

        public List<MqlDatum> getJoinList() {
            return joinList;
        }
    }
}
