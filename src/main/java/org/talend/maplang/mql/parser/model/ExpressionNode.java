package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * An expression content, also the ON condition of a JOIN.
 */
public class ExpressionNode {

    /**
     * Null until set; holds the ROOT node of the expression.
     */
    private ELNode elNode;

    public ExpressionNode() {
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
