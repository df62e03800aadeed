package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of an array content.
 */
public class ArrayItemNode implements ConditionalAssignHolder {

    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    private AssignContentNode assignContentNode;

    public ArrayItemNode() {
    }

    @Override
    public boolean hasConditionalAssignContentNodes() {
        return !conditionalAssignContentNodes.isEmpty();
    }

    @Override
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        return conditionalAssignContentNodes;
    }

    @Override
    public void addConditionalAssignContentNode(ConditionalAssignContentNode conditionalAssignContentNode) {
        conditionalAssignContentNodes.add(conditionalAssignContentNode);
    }

    @Override
    public boolean hasAssignContentNode() {
        return assignContentNode != null;
    }

    @Override
    public AssignContentNode getAssignContentNode() {
        return assignContentNode;
    }

    @Override
    public void setAssignContentNode(AssignContentNode assignContentNode) {
        this.assignContentNode = assignContentNode;
    }
}
