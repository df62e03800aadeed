/*
 * Implements MqlModelFactory by returning a new instance of each model class. Any arguments go
 * straight to the constructor, so each call yields a new object and no state is shared between
 * calls. The class is public and its methods are not final, so a subclass can override a single
 * method to supply its own node type and keep the rest.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Creates the model classes of this package.
 */
public class DefaultMqlModelFactory implements MqlModelFactory {

    public DefaultMqlModelFactory() {
    }

    @Override
    public ScriptNode createScriptNode() {
        return new ScriptNode();
    }

    @Override
    public QueryNode createQueryNode() {
        return new QueryNode();
    }

    @Override
    public SelectNode createSelectNode() {
        return new SelectNode();
    }

    @Override
    public ParameterizedWithNode createParameterizedWithNode() {
        return new ParameterizedWithNode();
    }

    @Override
    public WithNode createWithNode() {
        return new WithNode();
    }

    /**
     * The source node, source path and alias are passed unchanged to IterParam; the factory does
     * not check any of them.
     */
    @Override
    public IterParam createIterParam(ELNode sourceNode, String sourceHPath, String alias) {
        return new IterParam(sourceNode, sourceHPath, alias);
    }

    @Override
    public FromNode createFromNode() {
        return new FromNode();
    }

    @Override
    public UnnestNode createUnnestNode() {
        return new UnnestNode();
    }

    @Override
    public JoinNode createJoinNode() {
        return new JoinNode();
    }

    @Override
    public RecursionNode createRecursionNode() {
        return new RecursionNode();
    }

    /**
     * The index variable name is passed unchanged to the new node.
     */
    @Override
    public IndexVariableNode createIndexVariableNode(String indexVariable) {
        return new IndexVariableNode(indexVariable);
    }

    @Override
    public WhereNode createWhereNode() {
        return new WhereNode();
    }

    @Override
    public GroupByNode createGroupByNode() {
        return new GroupByNode();
    }

    @Override
    public GroupByKeyNode createGroupByKeyNode() {
        return new GroupByKeyNode();
    }

    @Override
    public HavingNode createHavingNode() {
        return new HavingNode();
    }

    /**
     * The sort expression and the reversed flag are passed unchanged to the OrderByNode
     * constructor.
     */
    @Override
    public OrderByNode createOrderByNode(ELNode elNode, boolean reversed) {
        return new OrderByNode(elNode, reversed);
    }

    @Override
    public LimitNode createLimitNode() {
        return new LimitNode();
    }

    @Override
    public OffsetNode createOffsetNode() {
        return new OffsetNode();
    }

    @Override
    public LetNode createLetNode() {
        return new LetNode();
    }

    @Override
    public SetNode createSetNode() {
        return new SetNode();
    }

    @Override
    public AssignContentNode createAssignContentNode() {
        return new AssignContentNode();
    }

    /**
     * Returns the subclass of AssignContentNode that adds a condition, so a branch can hold any of
     * the content kinds a plain content can.
     */
    @Override
    public ConditionalAssignContentNode createConditionalAssignContentNode() {
        return new ConditionalAssignContentNode();
    }

    /**
     * Builds the holder of a nested IF chain that is used as a content.
     */
    @Override
    public MultiConditionAssignContentNode createMultiConditionAssignContentNode() {
        return new MultiConditionAssignContentNode();
    }

    @Override
    public ExpressionNode createExpressionNode() {
        return new ExpressionNode();
    }

    @Override
    public BlockNode createBlockNode() {
        return new BlockNode();
    }

    @Override
    public AssignNode createAssignNode() {
        return new AssignNode();
    }

    @Override
    public AssignAllNode createAssignAllNode() {
        return new AssignAllNode();
    }

    @Override
    public ArrayNode createArrayNode() {
        return new ArrayNode();
    }

    @Override
    public ArrayItemNode createArrayItemNode() {
        return new ArrayItemNode();
    }

    /**
     * Annotation nodes and their parameter nodes belong to the annotations sub-package but are
     * created here too, so one factory covers the whole model.
     */
    @Override
    public MqlAnnotationNode createMqlAnnotationNode() {
        return new MqlAnnotationNode();
    }

    @Override
    public MqlAnnotationParamNode createMqlAnnotationParamNode() {
        return new MqlAnnotationParamNode();
    }
}
