/*
 * Sorts a stream on a list of order-by nodes and hands the sorted stream to its single child
 * stream function. The nodes must be set with setOrderByNodes before apply, getOrderByExprNodes or
 * doCopy run, since each of them reads the list without a null check.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.OrderByNode;

/**
 * Sorts the input stream on several order-by keys: the first key is the primary one, and each
 * following key only breaks the ties of the keys before it.
 */
public class MultiOrderByFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * Each node pairs a key expression with its reversed flag; the list is stored as given, not
     * copied.
     */
    private List<OrderByNode> orderByNodes;

    public MultiOrderByFunction() {
    }

    public void setOrderByNodes(List<OrderByNode> orderByNodes) {
        this.orderByNodes = orderByNodes;
    }

    /**
     * Gives only the key expressions, in key order, dropping the reversed flags.
     */
    public List<ELNode> getOrderByExprNodes() {
        return orderByNodes.stream().map(o -> o.getELNode()).collect(Collectors.toList());
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // The comparator is built from the nodes on each call, so it always reflects the list set
        // last.
        MqlStreamDatum sortedStream = mqlStreamDatum.sorted(getMultiOrderByComparator(orderByNodes));
        return getChildAsStreamFunction().apply(sortedStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);

        // The child receives the same schema as this function, as sorting changes the order of the
        // items, not their shape.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMultiOrderBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("multiOrderBy", buf, optional(orderByNodes));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MultiOrderByFunction copy = new MultiOrderByFunction();
        List<OrderByNode> orderByNodesCopy = new ArrayList<>();
        for (OrderByNode orderByNode : orderByNodes) {
            // Each key expression goes through copy and keeps its reversed flag, so the new
            // function gets a list of its own.
            orderByNodesCopy.add(new OrderByNode(copy(orderByNode.getELNode()), orderByNode.isReversed()));
        }
        copy.setOrderByNodes(orderByNodesCopy);
        return copy;
    }
}
