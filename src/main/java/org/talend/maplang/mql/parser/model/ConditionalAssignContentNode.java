package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A branch "IF condition THEN content" of a conditional content.
 */
public class ConditionalAssignContentNode extends AssignContentNode {

    /**
     * The content fields are inherited; this adds the condition that selects them.
     */
    private ELNode conditionNode;

    public ConditionalAssignContentNode() {
    }

    /**
     * The condition, a ROOT node.
     */
    public ELNode getConditionNode() {
        return conditionNode;
    }

    public void setConditionNode(ELNode conditionNode) {
        this.conditionNode = conditionNode;
    }
}
