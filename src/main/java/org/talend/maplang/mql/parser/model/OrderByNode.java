package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A key of ORDER BY: "expression [ASC|DESC]".
 */
public class OrderByNode {

    /**
     * Both fields are set only by the constructor, so a key never changes after creation.
     */
    private ELNode elNode;

    private boolean reversed;

    /**
     * @param elNode the key expression, a ROOT node
     * @param reversed true for DESC
     */
    public OrderByNode(ELNode elNode, boolean reversed) {
        this.elNode = elNode;
        this.reversed = reversed;
    }

    public ELNode getELNode() {
        return elNode;
    }

    public boolean isReversed() {
        return reversed;
    }
}
