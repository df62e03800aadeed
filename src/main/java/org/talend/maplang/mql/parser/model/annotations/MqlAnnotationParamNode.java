package org.talend.maplang.mql.parser.model.annotations;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A parameter of an annotation, written "name: expression".
 */
public class MqlAnnotationParamNode {

    private String name;

    private ELNode elNode;

    public MqlAnnotationParamNode() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
