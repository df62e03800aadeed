package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * Walks the whole tree: each visit method visits every child of the node and merges their values
 * with {@link #mergeValues(Object, Object)}, starting from {@link #getDefaultValue()}; leaves give
 * the default value. No visit stops early.
 */
public abstract class BaseExprModelVisitor<T> implements ExprModelVisitor<T> {

    /**
     * Which parts of conditionals (if-then-else, switch) are visited.
     */
    public static enum ConditionalExprVisitPolicy {
        /** Every condition and every branch. */
        ALL
    }

    /**
     * Kept for subclasses; the visit methods here visit every child regardless of its value.
     */
    protected final ConditionalExprVisitPolicy conditionalExprVisitPolicy;

    /**
     * Null until setDslContent is called.
     */
    private DslContent dslContent;

    public BaseExprModelVisitor() {
        this(ConditionalExprVisitPolicy.ALL);
    }

    public BaseExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        this.conditionalExprVisitPolicy = conditionalExprVisitPolicy;
    }

    protected abstract T getDefaultValue();

    protected abstract T mergeValues(T value1, T value2);

    /**
     * The script text, for the ranges of errors.
     */
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    protected DslContent getDslContent() {
        return dslContent;
    }

    /**
     * Visits every child, in order, and merges the values.
     */
    protected T visitChildren(ELNode node) {
        // A node with no children gives the default value.
        T value = getDefaultValue();
        for (ELNode child : node.getChildren()) {
            T childValue = child.accept(this);
            // The running value is the left argument, so merges run as merge(merge(merge(default,
            // c1), c2), c3).
            value = mergeValues(value, childValue);
        }
        return value;
    }

    @Override
    public T visitRoot(ELNode rootNode) {
        return visitChildren(rootNode);
    }

    @Override
    public T visitBlock(ELNode blockNode) {
        // ELNode.accept also sends CONDITION, THEN, ELSE, CASE and DEFAULT nodes here.
        return visitChildren(blockNode);
    }

    @Override
    public T visitLiteral(ELNode literalNode) {
        // A literal is a leaf; its children, if any, are not visited.
        return getDefaultValue();
    }

    @Override
    public T visitArray(ELNode arrayNode) {
        return visitChildren(arrayNode);
    }

    @Override
    public T visitCompOp(ELNode compOpNode) {
        return visitChildren(compOpNode);
    }

    @Override
    public T visitAddOp(ELNode addOpNode) {
        return visitChildren(addOpNode);
    }

    @Override
    public T visitMultOp(ELNode multOpNode) {
        return visitChildren(multOpNode);
    }

    @Override
    public T visitLogicalOp(ELNode logicalOpNode) {
        return visitChildren(logicalOpNode);
    }

    @Override
    public T visitNot(ELNode notNode) {
        return visitChildren(notNode);
    }

    @Override
    public T visitVariable(ELNode variableNode) {
        // Children of a variable node are not visited.
        return getDefaultValue();
    }

    @Override
    public T visitHPath(ELNode hPathNode) {
        // Children of a path node are not visited.
        return getDefaultValue();
    }

    /**
     * Merges the values of the arguments.
     */
    @Override
    public T visitFunctionCall(ELNode functionNode) {
        return visitChildren(functionNode);
    }

    @Override
    public T visitAssignment(ELNode assignmentNode) {
        return visitChildren(assignmentNode);
    }

    @Override
    public T visitIfThenElse(ELNode ifThenElseNode) {
        // Every condition, THEN branch and ELSE branch is visited, as the ALL policy states.
        return visitChildren(ifThenElseNode);
    }

    @Override
    public T visitSwitchCases(ELNode switchNode) {
        // The subject, every CASE and the DEFAULT are visited.
        return visitChildren(switchNode);
    }

    /**
     * Visits the children of the external node; anything the node holds apart from its children
     * is left to the subclasses.
     */
    @Override
    public T visitExternal(ELNode externalNode) {
        return visitChildren(externalNode);
    }

}
