/*
 * Stores the IF branches and the default content shared by array items and block assignments. The
 * parser appends branches in the order they are written and sets the optional default. Readers
 * test the has-methods before using either part.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the conditional contents (IF … THEN … ELSE IF …) and the plain content of a node that produces a content.
 */
public abstract class AbstractConditionalAssignHolder extends AbstractMqlNode implements ConditionalAssignHolder {

    /**
     * Starts empty and is never null, so hasConditionalAssignContentNodes only has to test the
     * size.
     */
    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    private AssignContentNode assignContentNode;

    @Override
    public boolean hasConditionalAssignContentNodes() {
        return !conditionalAssignContentNodes.isEmpty();
    }

    @Override
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        // Returns the live list, not a copy, so changes made through it alter this node.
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

    /**
     * Replaces any earlier default; passing null makes hasAssignContentNode return false.
     */
    @Override
    public void setAssignContentNode(AssignContentNode assignContentNode) {
        this.assignContentNode = assignContentNode;
    }
}
