package org.talend.maplang.mql.parser.model;

import java.util.LinkedList;

/**
 * "[FROM ...] [ORDER BY ...] [OFFSET ...] [LIMIT ...] SELECT [ENTRY] content".
 */
public class SelectNode extends AbstractConditionalAssignHolder {

    private FromNode fromNode;

    private boolean mapEntry;

    /**
     * Keys are appended in written order, so getFirst is the primary key.
     */
    private LinkedList<OrderByNode> orderByNodes = new LinkedList<>();

    private OffsetNode offsetNode;

    private LimitNode limitNode;

    public SelectNode() {
    }

    /**
     * Null for a SELECT without FROM.
     */
    public FromNode getFromNode() {
        return fromNode;
    }

    public void setFromNode(FromNode fromNode) {
        this.fromNode = fromNode;
    }

    /**
     * True for "SELECT ENTRY": the selected items are {key, value} records collected as a map.
     */
    public boolean isMapEntry() {
        return mapEntry;
    }

    public void setMapEntry(boolean mapEntry) {
        this.mapEntry = mapEntry;
    }

    public boolean hasOrderByNodes() {
        return !orderByNodes.isEmpty();
    }

    public boolean hasSingleOrderByNode() {
        return orderByNodes.size() == 1;
    }

    public OrderByNode getSingleOrderByNode() {
        // Returns null both when there is no key and when there are several. To tell these apart,
        // check hasSingleOrderByNode or use getOrderByNodes.
        return hasSingleOrderByNode() ? orderByNodes.getFirst() : null;
    }

    /**
     * The ORDER BY keys, the primary one first; empty when there is no ORDER BY.
     */
    public LinkedList<OrderByNode> getOrderByNodes() {
        return orderByNodes;
    }

    public void addOrderByNode(OrderByNode orderByNode) {
        orderByNodes.add(orderByNode);
    }

    /**
     * OFFSET and LIMIT are independent. Either one may be null while the other is set.
     */
    public boolean hasOffsetNode() {
        return offsetNode != null;
    }

    public OffsetNode getOffsetNode() {
        return offsetNode;
    }

    public void setOffsetNode(OffsetNode offsetNode) {
        this.offsetNode = offsetNode;
    }

    public boolean hasLimitNode() {
        return limitNode != null;
    }

    public LimitNode getLimitNode() {
        return limitNode;
    }

    public void setLimitNode(LimitNode limitNode) {
        this.limitNode = limitNode;
    }
}
