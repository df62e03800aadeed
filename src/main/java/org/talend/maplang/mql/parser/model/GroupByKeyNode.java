package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A key of GROUP BY: "expression [AS name]".
 */
public class GroupByKeyNode {

    private ELNode elNode;

    private String alias;

    public GroupByKeyNode() {
    }

    /**
     * The key expression, a ROOT node.
     */
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    /**
     * The AS name; null when there is none.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Passing null removes the alias and gives the same result as writing no AS.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
