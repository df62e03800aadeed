/*
 * Declares one creation method per MQL model node type, so callers obtain every node through an
 * implementation rather than through constructors. Most methods take no arguments and return an
 * empty node that is filled in later through its setters. The three that take arguments mirror the
 * constructors of IterParam, IndexVariableNode and OrderByNode, whose values have no setters
 * afterwards.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Creates the nodes of the MQL model; the parser builds every model node through it.
 */
public interface MqlModelFactory {

    ScriptNode createScriptNode();

    QueryNode createQueryNode();

    SelectNode createSelectNode();

    ParameterizedWithNode createParameterizedWithNode();

    WithNode createWithNode();

    /**
     * sourceHPath is non-null only when the source is a plain path or variable path, and alias is
     * null when there is no AS.
     */
    IterParam createIterParam(ELNode sourceNode, String sourceHPath, String alias);

    FromNode createFromNode();

    UnnestNode createUnnestNode();

    JoinNode createJoinNode();

    RecursionNode createRecursionNode();

    /**
     * The name keeps its dollar sign, as in "$i"; a start value is attached afterwards through
     * setELNode.
     */
    IndexVariableNode createIndexVariableNode(String indexVariable);

    WhereNode createWhereNode();

    GroupByNode createGroupByNode();

    GroupByKeyNode createGroupByKeyNode();

    HavingNode createHavingNode();

    OrderByNode createOrderByNode(ELNode elNode, boolean reversed);

    LimitNode createLimitNode();

    OffsetNode createOffsetNode();

    LetNode createLetNode();

    SetNode createSetNode();

    AssignContentNode createAssignContentNode();

    ConditionalAssignContentNode createConditionalAssignContentNode();

    MultiConditionAssignContentNode createMultiConditionAssignContentNode();

    ExpressionNode createExpressionNode();

    BlockNode createBlockNode();

    AssignNode createAssignNode();

    AssignAllNode createAssignAllNode();

    ArrayNode createArrayNode();

    ArrayItemNode createArrayItemNode();

    MqlAnnotationNode createMqlAnnotationNode();

    MqlAnnotationParamNode createMqlAnnotationParamNode();
}
