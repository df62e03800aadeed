/*
 * Holds one content as five optional slots: an expression, a record block, an array, a sub-query
 * or a nested IF chain. The parser fills a slot through its setter. Readers find the filled slot
 * through the has-methods, each of which only tests whether its own field is non-null.
 */
package org.talend.maplang.mql.parser.model;

/**
 * A content: exactly one of an expression, a block, an array, a sub-query or a nested IF chain.
 */
public class AssignContentNode {

    /**
     * All five fields start null, so a new node reports no content until a setter is called.
     */
    private ExpressionNode expressionNode;

    private BlockNode blockNode;

    private ArrayNode arrayNode;

    private QueryNode subQueryNode;

    private MultiConditionAssignContentNode multiCondAssignContentNode;

    public AssignContentNode() {
    }

    public boolean hasExpressionNode() {
        return expressionNode != null;
    }

    public ExpressionNode getExpressionNode() {
        return expressionNode;
    }

    public void setExpressionNode(ExpressionNode expressionNode) {
        this.expressionNode = expressionNode;
    }

    public boolean hasBlockNode() {
        return blockNode != null;
    }

    public BlockNode getBlockNode() {
        return blockNode;
    }

    public void setBlockNode(BlockNode blockNode) {
        this.blockNode = blockNode;
    }

    public boolean hasArrayNode() {
        return arrayNode != null;
    }

    public ArrayNode getArrayNode() {
        return arrayNode;
    }

    public void setArrayNode(ArrayNode arrayNode) {
        this.arrayNode = arrayNode;
    }

    public boolean hasSubQueryNode() {
        return subQueryNode != null;
    }

    public QueryNode getSubQueryNode() {
        return subQueryNode;
    }

    /**
     * A sub-query content is a whole QueryNode, so a content can nest a complete query.
     */
    public void setSubQueryNode(QueryNode subQueryNode) {
        this.subQueryNode = subQueryNode;
    }

    public boolean hasMultiConditionAssignContentNode() {
        return multiCondAssignContentNode != null;
    }

    public MultiConditionAssignContentNode getMultiCondAssignContentNode() {
        return multiCondAssignContentNode;
    }

    /**
     * The getter and setter say MultiCond while the test says MultiCondition, but all three use
     * the same field.
     */
    public void setMultiCondAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        this.multiCondAssignContentNode = multiCondAssignContentNode;
    }
}
