/*
 * A mutable holder for the OFFSET expression that a SelectNode refers to; the field stays null
 * until setELNode is called.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "OFFSET expression".
 */
public class OffsetNode {

    private ELNode elNode;

    public OffsetNode() {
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
