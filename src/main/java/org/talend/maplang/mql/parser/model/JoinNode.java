package org.talend.maplang.mql.parser.model;

/**
 * "[LEFT OUTER] JOIN source [INDEX ...] ON condition ..." after the FROM and its UNNESTs.
 */
public class JoinNode extends IterationNode {

    /**
     * False for a plain JOIN; true only for LEFT OUTER JOIN.
     */
    private boolean leftOuter;

    /**
     * The ON condition is an ExpressionNode, not a bare ELNode like WHERE and HAVING.
     */
    private ExpressionNode joinConditionNode;

    public JoinNode() {
    }

    public boolean isLeftOuter() {
        return leftOuter;
    }

    public void setLeftOuter(boolean leftOuter) {
        this.leftOuter = leftOuter;
    }

    /**
     * The ON condition.
     */
    public ExpressionNode getJoinConditionNode() {
        return joinConditionNode;
    }

    public void setJoinConditionNode(ExpressionNode joinConditionNode) {
        this.joinConditionNode = joinConditionNode;
    }
}
