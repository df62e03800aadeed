/*
 * Sorts an input stream with a comparator built from the order-by expression and a direction flag,
 * then passes the sorted stream to the single child stream function. Each comparison delegates to
 * the inherited compare method with the expression, both items and the flag, so descending order
 * comes from that flag rather than from reversing the comparator here. Cancellation is checked
 * before sorting and at every comparison, letting a long sort stop midway.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Comparator;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A OrderBy function has an order-by expression, which is used to compare the orderBy field values and sort the input
 * stream. This function sorts the input stream according to an order-by expression or field into a new sorted stream.
 */
public class OrderByFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * true prints as desc and false as asc; the constructor always overwrites this initial false.
     */
    private boolean reversed = false;
    private ELNode orderByExpr;

    public OrderByFunction(ELNode orderByExpr, boolean reversed) {
        this.orderByExpr = orderByExpr;
        this.reversed = reversed;
    }

    public ELNode getOrderByExpr() {
        return orderByExpr;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        Comparator<MqlDatum> comparator = getComparator();
        MqlStreamDatum sortedStream = mqlStreamDatum.sorted(comparator);
        return getChildAsStreamFunction().apply(sortedStream);
    }

    private Comparator<MqlDatum> getComparator() {
        return new Comparator<MqlDatum>() {

            @Override
            public int compare(MqlDatum datum1, MqlDatum datum2) {
                checkCanceled();
                return OrderByFunction.this.compare(orderByExpr, datum1, datum2, reversed);
            }
        };
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);

        // Sorting only reorders items, so the child is given the same output schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOrderBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("orderBy", buf, orderByExpr, reversed ? "desc" : "asc");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        OrderByFunction copy = new OrderByFunction(copy(orderByExpr), reversed);
        return copy;
    }
}
