/*
 * Walks an MQL script model before it runs, building a tree of IndexVarNode objects that mirrors
 * how from, unnest and join iterations nest inside each other, and records index, depth and parent
 * variable names in one shared namespace where any repeated name throws. While walking, it tags
 * each EL expression with markers for the kinds of node it does not contain (sub-query, array
 * predicate, parameterized with call, output path). After the walk, init gives a generated index
 * name to every unnamed iteration that is an ancestor of a named one. At run time, incrementIndex
 * and initializeIndexVarStartValue drive the counters; advancing a node's index resets its whole
 * subtree, and clear(false) rewinds every counter. The walk depends on currentIndexVarNode,
 * indexVarNodeStack and visitedParameterizedWithStack being kept in step, so every enter must be
 * paired with its exit.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.AbstractMqlNode;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;

/**
 * Manage variables of an MQL query: index variables, depth variables and parent variables.
 * 
 * Index variables are defined by iteration clauses (from, unnest, join). Iterations without an explicit index variable
 * get an internal one when they are the parent of an iteration that uses an index variable.
 * 
 * To manage parent-child relationship between index variables, we need to track the MQL query model. Thus, it is done
 * through an MQL Visitor. All the index variables are wrapped in an IndexVarNode that contains the information needed
 * to keep child indexes consistent with their parents.
 * 
 * WARNING: This class cannot be accessed in concurrent mode.
 * 
 */
public class CoreVariableManager {

    /**
     * Variable used to prefix the name of the internal index that is automatically created.
     */
    private static final String INTERNAL_INDEX_VAR_NAME = "$" + "internal_index_variable_";

    /**
     * Slot positions in the four-flag array built by visitELNode; each slot records whether one
     * kind of EL node was seen, and a slot still false at the end adds the matching "no..." tag to
     * the expression.
     */
    private static final int SUB_QUERY_TAG_INDEX = 0;

    private static final int ARRAY_PREDICATE_TAG_INDEX = 1;

    private static final int PARAMETERIZED_WITH_TAG_INDEX = 2;

    private static final int OUTPUT_PATH_TAG_INDEX = 3;

    /**
     * Used here only to fetch the body of a parameterized with by name when a call to it is found
     * in an expression.
     */
    private MqlInterpreterContext context;

    /**
     * Index variables are modeled using a tree. The root corresponds to the root MQL query.
     */
    private IndexVarNode root;

    /**
     * Index variables referenced in the query (all levels together).
     */
    private Set<String> indexVariables;

    /**
     * Index variables are wrapped in IndexVarNode. This map is used to access ((IndexVarNode)) node directly by index
     * variable name.
     */
    private Map<String, IndexVarNode> varName2Node;

    /**
     * Holds the enclosing nodes of currentIndexVarNode. enterIndexVarNode pushes the current node
     * and exitIndexVarNode pops it back, so currentIndexVarNode is always the innermost iteration
     * being visited.
     */
    private Stack<IndexVarNode> indexVarNodeStack = new Stack<>();

    private IndexVarNode currentIndexVarNode;

    /**
     * Used to generate name for internal index variables.
     */
    private int counter = 0;

    /**
     * Parameterized withs whose bodies are being visited right now, innermost on top; used to
     * detect a call back into a with that is already open and to record whether an index variable
     * is declared inside one.
     */
    private Stack<VisitedParamWith> visitedParameterizedWithStack = new Stack<>();

    /**
     * Depth variables introduced by recursions.
     */
    private Set<String> depthVariables;

    /**
     * Parent variable names mapped to their schema; the key set also answers isParentVariable. A
     * name is first stored with the unknown schema and can later be replaced through
     * registerParentVariableSchema.
     */
    private Map<String, MqlSchema> parentVariablesMap;

    /**
     * The name collections are created once here; init does not empty them, only clear(true) does,
     * so an init run over names that are still registered will hit the duplicate check and throw.
     */
    public CoreVariableManager(MqlInterpreterContext context) {
        this.context = context;
        this.indexVariables = new HashSet<String>();
        this.depthVariables = new HashSet<String>();
        this.parentVariablesMap = new HashMap<String, MqlSchema>();
        this.varName2Node = new HashMap<String, IndexVarNode>();
    }

    /**
     * Walk through the MQL query model to find index variables. If an index variable is found, a IndexVarNode is build
     * and attached to the tree model.
     * 
     * @param model
     */
    public void init(ScriptNode model) {
        // Restarting the counter makes generated names begin again at suffix 1 on each init.
        counter = 0;
        // The root has no holder and no parent, so isRoot stops populateIndexVarNode there and the
        // root never receives an index name.
        root = new IndexVarNode(null);
        enterIndexVarNode(root);
        if (model.hasQueryNode()) {
            visitQueryNode(model.getQueryNode());
        }
        exitIndexVarNode();
        // Browse the index variables to set internal index variables.
        Set<String> foundIndexVariables = new HashSet<>(indexVariables);
        Iterator<String> iter = foundIndexVariables.iterator();
        while (iter.hasNext()) {
            String indexVar = iter.next();
            IndexVarNode indexVarNode = varName2Node.get(indexVar);
            populateIndexVarNode(indexVarNode);
        }
    }

    /**
     * Recursive walk from a node up to the root; each unnamed node on the way gets a generated
     * name, which also writes an IndexVariableNode into its iteration clause. Named nodes are
     * passed through rather than stopping the walk, so unnamed nodes higher up are still reached.
     */
    protected void populateIndexVarNode(IndexVarNode node) {
        if (node.isRoot()) {
            return;
        }
        if (!node.hasIndexVarName()) {
            node.setIndexVarName(getInternalIndexVariable());
            registerIndexVariable(node.getIndexVarName(), node);
        }
        populateIndexVarNode(node.getParent());
    }

    protected String getInternalIndexVariable() {
        counter++;
        return INTERNAL_INDEX_VAR_NAME + counter;
    }

    /**
     * With clauses are visited through their assign content and set clauses through their
     * expression, both before the selects and at the current tree level, so iterations found in
     * them attach to the enclosing node.
     */
    protected void visitQueryNode(QueryNode queryNode) {
        if (queryNode.hasVarNodes()) {
            for (AbstractMqlNode varNode : queryNode.getVarNodes()) {
                if (varNode instanceof WithNode) {
                    visitConditionalAssignHolder((WithNode) varNode);
                } else if (varNode instanceof SetNode) {
                    visitELNode(((SetNode) varNode).getELNode());
                }
            }
        }
        if (queryNode.hasMultipleSelectNodes()) {
            visitUnionAll(queryNode);
        } else {
            visitSelectNode(queryNode.getFirstSelectNode());
        }
    }

    /**
     * Each select of a union all is visited under the same current node, so their iterations
     * become sibling children.
     */
    protected void visitUnionAll(QueryNode queryNode) {
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            visitSelectNode(selectNode);
        }
    }

    /**
     * A select with no from opens no iteration level, so its output part is visited at the current
     * level.
     */
    protected void visitSelectNode(SelectNode selectNode) {
        if (selectNode.getFromNode() != null) {
            visitFromNode(selectNode, selectNode.getFromNode());
        } else {
            visitSelectWhat(selectNode);
        }
    }

    /**
     * The source expression is visited before the new node is entered, so iterations inside
     * sub-queries of the source attach to the enclosing level. The unnest chain, the join, the
     * group by and the select output are all reached through visitUnnest before the exit, which
     * places them all inside this from's subtree.
     */
    protected void visitFromNode(SelectNode parentSelectNode, FromNode fromNode) {
        IndexVarNode indexVarNode = new IndexVarNode(fromNode);
        if (fromNode.hasExpressionSourceNode()) {
            visitELNode(fromNode.getSourceNode());
        }
        if (fromNode.hasIndexVariableNode()) {
            // Marks the innermost open parameterized with as declaring an index variable; outside
            // any with this has no effect.
            setIndexVarDefinedInParamWith();
        }
        enterIndexVarNode(indexVarNode);
        visitVarNodes(fromNode.getVarNodes());
        visitWhereNode(fromNode);
        visitVarNodes(fromNode.getPostWhereVarNodes());
        if (fromNode.hasRecursionNode()) {
            visitRecursion(fromNode.getRecursionNode());
        }
        visitUnnest(parentSelectNode, fromNode, fromNode.getUnnestNode());
        exitIndexVarNode();
    }

    protected void visitVarNodes(List<AbstractVariableNode> varNodes) {
        for (AbstractVariableNode varNode : varNodes) {
            visitELNode(varNode.getELNode());
        }
    }

    protected void visitWhereNode(IterationNode iterNode) {
        if (iterNode.hasWhereNode()) {
            visitELNode(iterNode.getWhereNode().getELNode());
        }
    }

    /**
     * Visits the whole expression with the ALL policy, so every branch of conditional expressions
     * is seen. Sub-queries and parameterized with bodies found inside are visited through the
     * manager itself, so their iterations attach under the current tree node.
     */
    protected void visitELNode(ELNode node) {

        // Retrieve impacting nodes during EL model visit
        // 0 index contains the check for the subquery EL Node
        // 1 index indicates checking the array predicate EL Node
        // 2 index indicates checking the Parameterized With Call EL Node
        // 3 index indicates that there is an output path node
        boolean[] checkedNodes = { false, false, false, false };

        BaseBooleanExprModelVisitor elNodeVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                // A nested query is walked in full, adding its iterations to the tree and tagging
                // its own expressions with separate flag arrays.
                if (externalNode instanceof SubQueryELNode) {
                    // indicate that there is a subquery in expression
                    checkedNodes[SUB_QUERY_TAG_INDEX] = true;
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    QueryNode queryNode = subQueryELNode.getQueryNode();
                    CoreVariableManager.this.visitQueryNode(queryNode);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    // indicate that there is a predicate in the expression
                    checkedNodes[ARRAY_PREDICATE_TAG_INDEX] = true;
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Predicates are walked with this same visitor, so sub-queries, calls and
                    // output paths inside them set this expression's flags.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    // indicate that there is a parameterized with call in the expression
                    checkedNodes[PARAMETERIZED_WITH_TAG_INDEX] = true;
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    String paramWithName = paramWithCallNode.getName();
                    // A name already on the stack means the call re-enters a with being visited;
                    // its body is not walked again, which ends the recursion, but the call is
                    // refused if an index variable was declared in any with opened since.
                    if (CoreVariableManager.this.isRecursiveParameterizedWith(paramWithName)) {
                        // It is not allowed to have index variable defined in a parameterized with implied in a
                        // recursion.
                        if (CoreVariableManager.this.isIndexVarDefinedInParameterizedWith(paramWithName)) {
                            throw new MqlFunctionException(
                                    Messages.getMessage("IndexVariableManager.notSupportedInRecursion", paramWithName));
                        }
                    } else {
                        // Pushing the name before walking the body lets calls nested anywhere in
                        // it, even inside sub-queries, detect the recursion.
                        CoreVariableManager.this.enterParameterizedWith(paramWithName);
                        ConditionalAssignHolder parameterizedWithContent = context
                                .getParameterizedWithContent(paramWithName);
                        CoreVariableManager.this.visitConditionalAssignHolder(parameterizedWithContent);
                        CoreVariableManager.this.exitParameterizedWith();
                    }
                }
                return super.visitExternal(externalNode);
            }

            @Override
            public Boolean visitHPath(ELNode hPathNode) {
                String path = hPathNode.getImage();
                // The flag is set only for paths that MqlUtils classifies as output paths; other
                // paths just continue the default traversal.
                if (MqlUtils.isOutputPath(path)) {
                    checkedNodes[OUTPUT_PATH_TAG_INDEX] = true;
                }
                return super.visitHPath(hPathNode);
            }
        };
        node.accept((ExprModelVisitor) elNodeVisitor);
        // Tagging EL Nodes with special nodes
        if (!checkedNodes[SUB_QUERY_TAG_INDEX]) {
            node.addTag("noSubQuery"); //$NON-NLS-1$
        }
        if (!checkedNodes[ARRAY_PREDICATE_TAG_INDEX]) {
            node.addTag("noArrayPredicate"); //$NON-NLS-1$
        }
        if (!checkedNodes[PARAMETERIZED_WITH_TAG_INDEX]) {
            node.addTag("noParamWithCall"); //$NON-NLS-1$
        }
        if (!checkedNodes[OUTPUT_PATH_TAG_INDEX]) {
            node.addTag("noOutputPath"); //$NON-NLS-1$
        }
    }

    protected void enterParameterizedWith(String name) {
        visitedParameterizedWithStack.push(new VisitedParamWith(name));
    }

    protected void setIndexVarDefinedInParamWith() {
        if (!visitedParameterizedWithStack.isEmpty()) {
            // Only the top frame is marked, so the flag belongs to the with whose body holds the
            // declaration.
            visitedParameterizedWithStack.peek().setIndexVarDefined();
        }
    }

    protected boolean isRecursiveParameterizedWith(String name) {
        // Matches any open frame, ignoring case.
        return visitedParameterizedWithStack.stream().anyMatch(vpw -> vpw.matches(name));
    }

    /**
     * Scans from the top of the stack down to the frame with the given name, inclusive, and
     * answers true if any of those frames declared an index variable. Example: stack [A, B] with B
     * on top and a call to A: B is checked first, then A; if either is flagged the result is true,
     * and frames below A are never checked.
     */
    protected boolean isIndexVarDefinedInParameterizedWith(String name) {
        int size = visitedParameterizedWithStack.size();
        for (int index = size - 1; index >= 0; index--) {
            VisitedParamWith visitedParamWith = visitedParameterizedWithStack.get(index);
            if (visitedParamWith.isIndexVarDefined()) {
                return true;
            }
            if (visitedParamWith.matches(name)) {
                return false;
            }
        }
        return false;
    }

    protected void exitParameterizedWith() {
        visitedParameterizedWithStack.pop();
    }

    /**
     * Each unnest becomes a child of the previous level and the chain recurses on itself; when the
     * chain ends, the join and the select output are visited at the deepest level. Example: from f
     * unnest u1 unnest u2 builds f, then u1, then u2, with any join node under u2.
     */
    protected void visitUnnest(SelectNode parentSelectNode, FromNode fromNode, UnnestNode unnestNode) {
        if (unnestNode != null) {
            IndexVarNode indexVarNode = new IndexVarNode(unnestNode);
            if (unnestNode.hasExpressionSourceNode()) {
                visitELNode(unnestNode.getSourceNode());
            }
            if (unnestNode.hasIndexVariableNode()) {
                setIndexVarDefinedInParamWith();
            }
            enterIndexVarNode(indexVarNode);
            visitVarNodes(unnestNode.getVarNodes());
            visitWhereNode(unnestNode);
            visitVarNodes(unnestNode.getPostWhereVarNodes());
            if (unnestNode.hasRecursionNode()) {
                visitRecursion(unnestNode.getRecursionNode());
            }
            visitUnnest(parentSelectNode, fromNode, unnestNode.getUnnestNode());
        } else {
            visitJoin(parentSelectNode, fromNode, fromNode.getJoinNode());
        }
        // An exit happens only when an unnest was entered, so the enter and exit counts stay
        // equal.
        if (unnestNode != null) {
            exitIndexVarNode();
        }
    }

    /**
     * Depth and parent variables share one namespace with index variables, so reusing any known
     * name throws.
     */
    protected void visitRecursion(RecursionNode recursionNode) {
        if (recursionNode.hasDepthVariable()) {
            registerDepthVariable(recursionNode.getDepthVariable());
        }
        if (recursionNode.hasParentVariable()) {
            registerParentVariable(recursionNode.getParentVariable());
        }
    }

    /**
     * The join is optional; group by and select output are visited at the innermost level whether
     * or not a join exists. The join condition is visited after entering, so its sub-query
     * iterations belong under the join.
     */
    protected void visitJoin(SelectNode parentSelectNode, FromNode fromNode, JoinNode joinNode) {
        if (joinNode != null) {
            IndexVarNode indexVarNode = new IndexVarNode(joinNode);
            if (joinNode.hasExpressionSourceNode()) {
                visitELNode(joinNode.getSourceNode());
            }
            if (joinNode.hasIndexVariableNode()) {
                setIndexVarDefinedInParamWith();
            }
            enterIndexVarNode(indexVarNode);
            visitELNode(joinNode.getJoinConditionNode().getELNode());
            visitVarNodes(joinNode.getVarNodes());
            visitWhereNode(joinNode);
            visitVarNodes(joinNode.getPostWhereVarNodes());
        }
        if (fromNode.hasGroupByNode()) {
            GroupByNode groupByNode = fromNode.getGroupByNode();
            visitGroupBy(groupByNode);
        }
        visitSelectWhat(parentSelectNode);
        if (joinNode != null) {
            exitIndexVarNode();
        }
    }

    /**
     * Visits keys, then grouped variables, then the having condition, at the current tree level.
     */
    protected void visitGroupBy(GroupByNode groupByNode) {
        List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
        for (GroupByKeyNode groupByKey : groupByKeys) {
            visitELNode(groupByKey.getELNode());
        }
        if (groupByNode.hasVarNodes()) {
            visitVarNodes(groupByNode.getVarNodes());
        }
        if (groupByNode.hasHavingNode()) {
            visitELNode(groupByNode.getHavingNode().getELNode());
        }
    }

    /**
     * Order by, offset and limit expressions come before the select's own assignments, all at the
     * current tree level.
     */
    protected void visitSelectWhat(SelectNode selectNode) {
        if (selectNode.hasOrderByNodes()) {
            visitOrderByNodes(selectNode.getOrderByNodes());
        }
        if (selectNode.hasOffsetNode()) {
            visitELNode(selectNode.getOffsetNode().getELNode());
        }
        if (selectNode.hasLimitNode()) {
            visitELNode(selectNode.getLimitNode().getELNode());
        }

        visitConditionalAssignHolder(selectNode);
    }

    protected void visitArrayNode(ArrayNode arrayNode) {
        for (int i = 0; i < arrayNode.getSize(); i++) {
            ArrayItemNode itemNode = arrayNode.getItemNode(i);
            visitConditionalAssignHolder(itemNode);
        }
    }

    /**
     * Only assign, let and set statements are visited; other node kinds in the block are skipped.
     */
    protected void visitBlockNode(BlockNode blockNode) {
        List<MqlNode> mqlNodes = blockNode.getMqlNodes();
        for (MqlNode mqlNode : mqlNodes) {
            if (mqlNode instanceof AssignNode) {
                visitAssignNode((AssignNode) mqlNode);
            } else if (mqlNode instanceof LetNode) {
                visitLetNode((LetNode) mqlNode);
            } else if (mqlNode instanceof SetNode) {
                visitSetNode((SetNode) mqlNode);
            }
        }
    }

    protected void visitAssignNode(AssignNode assignNode) {
        visitConditionalAssignHolder(assignNode);
    }

    /**
     * Conditional branches are visited before the unconditional content.
     */
    protected void visitConditionalAssignHolder(ConditionalAssignHolder condAssignHolder) {
        if (condAssignHolder.hasConditionalAssignContentNodes()) {
            visitConditionalAssignContentNodes(condAssignHolder.getConditionalAssignContentNodes());
        }
        if (condAssignHolder.hasAssignContentNode()) {
            visitAssignContentNode(condAssignHolder.getAssignContentNode());
        }
    }

    private void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> conditionalAssignContentNodes) {
        for (ConditionalAssignContentNode conditionalNode : conditionalAssignContentNodes) {
            visitConditionalAssignContentNode(conditionalNode);
        }
    }

    /**
     * The condition is visited first, then exactly one content kind, with a plain expression as
     * the fallback.
     */
    private void visitConditionalAssignContentNode(ConditionalAssignContentNode conditionalNode) {
        ELNode conditionNode = conditionalNode.getConditionNode();
        visitELNode(conditionNode);
        if (conditionalNode.hasBlockNode()) {
            visitBlockNode(conditionalNode.getBlockNode());
        } else if (conditionalNode.hasArrayNode()) {
            visitArrayNode(conditionalNode.getArrayNode());
        } else if (conditionalNode.hasSubQueryNode()) {
            visitQueryNode(conditionalNode.getSubQueryNode());
        } else if (conditionalNode.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignmentContentNode(conditionalNode.getMultiCondAssignContentNode());
        } else {
            visitExpressionNode(conditionalNode.getExpressionNode());
        }
    }

    /**
     * The first content kind present wins; a plain expression is the fallback.
     */
    private void visitAssignContentNode(AssignContentNode node) {
        if (node.hasBlockNode()) {
            visitBlockNode(node.getBlockNode());
        } else if (node.hasArrayNode()) {
            visitArrayNode(node.getArrayNode());
        } else if (node.hasSubQueryNode()) {
            visitQueryNode(node.getSubQueryNode());
        } else if (node.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignmentContentNode(node.getMultiCondAssignContentNode());
        } else {
            visitExpressionNode(node.getExpressionNode());
        }
    }

    private void visitMultiConditionAssignmentContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes());
        }
        if (multiCondAssignContentNode.hasAssignContentNode()) {
            visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode());
        }
    }

    protected void visitOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        // The order by keys are visited from last to first.
        Iterator<OrderByNode> it = orderByNodes.descendingIterator();
        while (it.hasNext()) {
            visitELNode(it.next().getELNode());
        }
    }

    protected void visitExpressionNode(ExpressionNode expressionNode) {
        visitELNode(expressionNode.getELNode());
    }

    protected void visitLetNode(LetNode letNode) {
        visitELNode(letNode.getELNode());
    }

    protected void visitSetNode(SetNode setNode) {
        visitELNode(setNode.getELNode());
    }

    /**
     * Links the node under the current one and saves the current one on the stack; the root is
     * entered while no node is current, so nothing is pushed for it. Explicit index names are
     * registered on entry, so a duplicate throws during the walk.
     */
    protected void enterIndexVarNode(IndexVarNode node) {
        if (currentIndexVarNode != null) {
            currentIndexVarNode.addChild(node);
            node.setParent(currentIndexVarNode);
            indexVarNodeStack.push(currentIndexVarNode);
        }
        currentIndexVarNode = node;
        if (node.hasIndexVarName()) {
            registerIndexVariable(node.getIndexVarName(), node);
        }
    }

    protected void exitIndexVarNode() {
        // An empty stack means the root is being left, so no node stays current.
        if (!indexVarNodeStack.isEmpty()) {
            currentIndexVarNode = indexVarNodeStack.pop();
        } else {
            currentIndexVarNode = null;
        }
    }

    protected void registerIndexVariable(String indexVariable, IndexVarNode node) {
        // The check covers all three kinds of variable, not only index variables.
        if (contains(indexVariable)) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlInterpreterContext.indexVariableAlreadyUsed", indexVariable)); //$NON-NLS-1$
        }
        indexVariables.add(indexVariable);
        varName2Node.put(indexVariable, node);
    }

    protected void registerDepthVariable(String depthVariable) {
        if (contains(depthVariable)) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlInterpreterContext.depthVariableAlreadyUsed", depthVariable)); //$NON-NLS-1$
        }
        depthVariables.add(depthVariable);
    }

    protected void registerParentVariable(String parentVariable) {
        if (contains(parentVariable)) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlInterpreterContext.parentVariableAlreadyUsed", parentVariable)); //$NON-NLS-1$
        }
        // Stored with the unknown schema until a schema is supplied through
        // registerParentVariableSchema.
        parentVariablesMap.put(parentVariable, MqlSchemaConstants.getUnknownSchema());
    }

    public void registerParentVariableSchema(String parentVariable, MqlSchema mqlSchema) {
        // There is no duplicate check here, so this can also add a parent variable name that was
        // never registered.
        parentVariablesMap.put(parentVariable, mqlSchema);
    }

    public MqlSchema getParentVariableSchema(String parentVariable) {
        return parentVariablesMap.get(parentVariable);
    }

    public void clear(boolean clearAll) {
        // Full clear drops every name and the tree; without it, names and tree are kept and only
        // the counters go back to their start values.
        if (clearAll) {
            depthVariables.clear();
            parentVariablesMap.clear();
            indexVariables.clear();
            varName2Node.clear();
            root = null;
        } else {
            if (root != null) {
                root.reset();
            }
        }
    }

    public boolean isIndexVariable(String variable) {
        return indexVariables.contains(variable);
    }

    public boolean isDepthVariable(String variable) {
        return depthVariables.contains(variable);
    }

    public boolean isParentVariable(String variable) {
        return parentVariablesMap.containsKey(variable);
    }

    public boolean contains(String variable) {
        return isIndexVariable(variable) || isDepthVariable(variable) || isParentVariable(variable);
    }

    /**
     * Adds one to the node's index; setIndex then rewinds every descendant to its start value.
     * Example: with the default start, the first call returns 0 and the next returns 1.
     */
    public int incrementIndex(String indexVariable) {
        IndexVarNode indexVarNode = varName2Node.get(indexVariable);
        if (indexVarNode == null) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlInterpreterContext.unknownIndexVariable", indexVariable)); //$NON-NLS-1$
        }
        int index = indexVarNode.getIndex();
        index++;
        indexVarNode.setIndex(index);
        return index;
    }

    /**
     * Throws for a name that was not registered; otherwise sets the start value and rewinds the
     * node and its subtree.
     */
    public void initializeIndexVarStartValue(String indexVariable, int indexVariableStartValue) {
        IndexVarNode indexVarNode = varName2Node.get(indexVariable);
        if (indexVarNode == null) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlInterpreterContext.unknownIndexVariable", indexVariable)); //$NON-NLS-1$
        }
        indexVarNode.initializeIndexVarStartValue(indexVariableStartValue);
    }

    /**
     * Tree node for one iteration clause, or the root when the holder is null. It holds the index
     * counter and resets its children whenever its own index changes, so inner counters restart
     * for each outer step.
     */
    private static class IndexVarNode {

        private IterationNode holder;

        private String indexVarName;

        /**
         * Starting at -1 makes the first increment return 0.
         */
        private int index = -1;

        private IndexVarNode parent;

        private List<IndexVarNode> children;

        /**
         * Stored as one less than the requested start, so the first increment lands on the
         * requested value.
         */
        private int startIndex = -1;

        public IndexVarNode(IterationNode holder) {
            this.holder = holder;
            if (holder != null && holder.hasIndexVariableNode()) {
                indexVarName = holder.getIndexVariableNode().getIndexVariable();
            }
        }

        public boolean isRoot() {
            return parent == null;
        }

        /**
         * Rewinds this node and, recursively, all descendants.
         */
        public void reset() {
            index = startIndex;
            resetChildren();
        }

        protected void resetChildren() {
            if (hasChildren()) {
                for (IndexVarNode child : children) {
                    child.reset();
                }
            }
        }

        public String getIndexVarName() {
            return indexVarName;
        }

        /**
         * If the clause declared no index variable, the generated name is written into it, so the
         * query model then carries that name as well.
         */
        public void setIndexVarName(String indexVarName) {
            this.indexVarName = indexVarName;
            if (holder != null && !holder.hasIndexVariableNode()) {
                holder.setIndexVariableNode(new IndexVariableNode(indexVarName));
            }
        }

        public boolean hasIndexVarName() {
            return indexVarName != null;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Changing the index rewinds the children, so an inner counter restarts each time its
         * parent advances.
         */
        public void setIndex(int index) {
            this.index = index;
            resetChildren();
        }

        /**
         * Example: a start value of 5 is stored as 4, reset sets the index to 4, and the next
         * increment returns 5.
         */
        public void initializeIndexVarStartValue(int startIndex) {
            this.startIndex = startIndex - 1;
            reset();
        }

        public boolean hasChildren() {
            return children != null && !children.isEmpty();
        }

        /**
         * The list is created on first use; hasChildren handles the null case.
         */
        private List<IndexVarNode> getChildren() {
            if (children == null) {
                children = new ArrayList<IndexVarNode>();
            }
            return children;
        }

        public void addChild(IndexVarNode child) {
            getChildren().add(child);
        }

        public IndexVarNode getParent() {
            return parent;
        }

        public void setParent(IndexVarNode parent) {
            this.parent = parent;
        }
    }

    /**
     * One entry on the stack of open parameterized withs, with a flag that is set once an index
     * variable is declared inside its body.
     */
    private static class VisitedParamWith {

        private String name;

        private boolean indexVarDefined;

        public VisitedParamWith(String name) {
            this.name = name;
        }

        public boolean matches(String name) {
            // The comparison ignores case on both sides.
            return this.name.toLowerCase().equals(name.toLowerCase());
        }

        public void setIndexVarDefined() {
            this.indexVarDefined = true;
        }

        public boolean isIndexVarDefined() {
            return this.indexVarDefined;
        }

    }
}
