package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "HAVING expression" of a GROUP BY.
 */
public class HavingNode {

    /**
     * Null until the parser sets it.
     */
    private ELNode elNode;

    public HavingNode() {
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
