package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A LET or SET statement.
 */
public abstract class AbstractVariableNode extends AbstractMqlNode {

    private String variable;

    /**
     * Null until setELNode is called.
     */
    private ELNode elNode;

    /**
     * LET and SET share this class; these two methods tell them apart.
     */
    public abstract boolean isLet();

    public abstract boolean isSet();

    /**
     * The variable name with its "$", e.g. "$x".
     */
    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    /**
     * The value expression, a ROOT node.
     */
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }
}
