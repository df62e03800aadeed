package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * "INDEX $i [= start]" of an iteration. Without a start value the first index is 0.
 */
public class IndexVariableNode {

    private String indexVariable;

    private ELNode elNode;

    public IndexVariableNode(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    /**
     * The variable name with its "$", e.g. "$i".
     */
    public String getIndexVariable() {
        return indexVariable;
    }

    /**
     * This depends only on the start expression, so setting it to null removes the start value.
     */
    public boolean hasStartValue() {
        return elNode != null;
    }

    /**
     * The start value expression, a ROOT node; null when there is none.
     */
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    /**
     * The start expression is copied through ELNode.copy, not shared. A missing start value stays
     * null in the copy.
     */
    public IndexVariableNode copy() {
        IndexVariableNode copy = new IndexVariableNode(indexVariable);
        if (elNode != null) {
            copy.setELNode(elNode.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return indexVariable;
    }
}
