/*
 * A mutable holder for the WHERE expression that an IterationNode refers to; the field stays null
 * until setELNode is called.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "WHERE expression".
 */
public class WhereNode {

    private ELNode elNode;

    public WhereNode() {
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
