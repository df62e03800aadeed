package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A content that is itself an IF chain, written in parentheses inside a branch of another one:
 * "IF c1 THEN (IF c2 THEN x ELSE y) ELSE z".
 */
public class MultiConditionAssignContentNode implements ConditionalAssignHolder {

    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    private AssignContentNode assignContentNode;

    public MultiConditionAssignContentNode() {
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
