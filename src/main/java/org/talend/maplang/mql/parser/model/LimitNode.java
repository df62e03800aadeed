/*
 * A mutable holder for the LIMIT expression that a SelectNode refers to; the field stays null
 * until setELNode is called.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "LIMIT expression".
 */
public class LimitNode {

    private ELNode elNode;

    public LimitNode() {
    }

    /**
     * The expression, a ROOT node.
     */
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }
}
