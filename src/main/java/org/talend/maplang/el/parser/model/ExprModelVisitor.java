package org.talend.maplang.el.parser.model;

/**
 * A visitor of expression trees; {@link ELNode#accept(ExprModelVisitor)} calls the method that
 * matches the node type.
 */
public interface ExprModelVisitor<T> {

    T visitRoot(ELNode rootNode);

    /**
     * BLOCK nodes, and the CONDITION, THEN, ELSE, CASE and DEFAULT parts of conditionals.
     */
    T visitBlock(ELNode blockNode);

    T visitLiteral(ELNode literalNode);

    T visitArray(ELNode arrayNode);

    T visitCompOp(ELNode compOpNode);

    T visitAddOp(ELNode addOpNode);

    T visitMultOp(ELNode multOpNode);

    T visitLogicalOp(ELNode logicalOpNode);

    T visitNot(ELNode notNode);

    T visitVariable(ELNode variableNode);

    T visitHPath(ELNode hPathNode);

    T visitFunctionCall(ELNode functionNode);

    T visitAssignment(ELNode assignmentNode);

    T visitIfThenElse(ELNode ifThenElseNode);

    T visitSwitchCases(ELNode switchNode);

    T visitExternal(ELNode externalNode);

}
