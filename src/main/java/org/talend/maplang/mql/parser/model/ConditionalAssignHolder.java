package org.talend.maplang.mql.parser.model;

import java.util.List;

/**
 * A node that produces a content, possibly chosen by conditions: an ordered list of
 * (condition, content) branches followed by an optional default content, "IF c1 THEN x ELSE IF c2
 * THEN y ELSE z". Without conditions, only the default content is set.
 */
public interface ConditionalAssignHolder {

    /**
     * Branches are tried in list order; the default content applies when none of them matches.
     */
    boolean hasConditionalAssignContentNodes();

    /**
     * The conditional branches in order; empty when there are none.
     */
    List<ConditionalAssignContentNode> getConditionalAssignContentNodes();

    void addConditionalAssignContentNode(ConditionalAssignContentNode conditionalAssignContentNode);

    boolean hasAssignContentNode();

    /**
     * The default content (the ELSE branch, or the content itself when there is no condition); null
     * when there is none.
     */
    AssignContentNode getAssignContentNode();

    /**
     * Replaces any earlier default content.
     */
    void setAssignContentNode(AssignContentNode assignContentNode);
}
