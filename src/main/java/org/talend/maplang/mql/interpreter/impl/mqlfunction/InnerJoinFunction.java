/*
 * Inner join: each input item is joined with its candidates, only the pairs that meet the join
 * condition are kept, and all the surviving pairs are flattened into one stream for the single
 * child. An item with no matching candidate yields nothing.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.JoinKind;
import org.talend.maplang.mql.parser.model.IterParam;

public class InnerJoinFunction extends AbstractJoinFunction {


    public InnerJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam, joinConditionExpr);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum innerJoinStream = mqlStreamDatum.mqlFlatMap(datum -> {
            checkCanceled();
            // The index variable is initialized again for every outer item, before that item's
            // candidate stream is built.
            initializeIndexVariable(datum);
            Stream<MqlDatum> joinStream =
                    joinStream(mqlStreamDatum, datum, JoinKind.INNER);
            if (needHandleIndex()) {
                // Index handling is added to the candidate stream before the join condition
                // filter.
                joinStream = handleIndex(joinStream);
            }
            Stream<MqlDatum> filteredJoinStream = joinStream.filter(d -> {
                checkCanceled();
                return getContext().evalExprAsBoolean(getJoinConditionExpr(),
                        new ExprEvalContext(d));
            });
            return filteredJoinStream;
        });
        return getChildAsStreamFunction().apply(innerJoinStream);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("innerJoin", buf);
        super.print(buf);
        next(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        InnerJoinFunction copy = new InnerJoinFunction(copy(getIterParam()), copy(getJoinConditionExpr()));
        finalizeJoinFuncCopy(copy);
        return copy;
    }
}
