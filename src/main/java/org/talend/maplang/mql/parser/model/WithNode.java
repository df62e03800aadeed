package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * "WITH $v = content" before the SELECT part of a query.
 */
public class WithNode extends AbstractMqlNode implements ConditionalAssignHolder {

    private String variable;

    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    private AssignContentNode assignContentNode;

    public WithNode() {
    }

    /**
     * The variable name with its "$", e.g. "$v".
     */
    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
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
