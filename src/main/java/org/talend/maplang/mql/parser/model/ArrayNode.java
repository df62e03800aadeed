package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An array content "[ item, ... ]".
 */
public class ArrayNode {

    /**
     * How the items are put together: NONE ("a, b"): each item is one element; UNION_ALL ("a UNION
     * ALL b"): the elements of collection items are spread; UNION_ALL_ENTRY ("a UNION ALL ENTRY
     * b"): the entries of map items are spread and the result is a map.
     */
    public enum MergeType {
        NONE,
        UNION_ALL,
        UNION_ALL_ENTRY
    }

    private List<ArrayItemNode> itemNodes = new ArrayList<>();

    /**
     * NONE unless set, so a plain list "a, b" needs no call to setMergeType.
     */
    private MergeType mergeType = MergeType.NONE;

    public ArrayNode() {
    }

    public int getSize() {
        return itemNodes.size();
    }

    public ArrayItemNode getItemNode(int index) {
        // index must be in 0 .. getSize() - 1, else an IndexOutOfBoundsException is thrown.
        return itemNodes.get(index);
    }

    public void addItemNode(ArrayItemNode itemNode) {
        itemNodes.add(itemNode);
    }

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }
}
