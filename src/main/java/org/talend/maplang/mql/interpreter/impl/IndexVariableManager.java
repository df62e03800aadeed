/*
 * Builds, for one MQL script, a tree of index-variable nodes that mirrors how iterations nest. The
 * iterations are FROM, UNNEST and JOIN sources, including those reached through sub queries, array
 * predicates and parameterized WITH calls. init walks the query with paired
 * enterIndexVarNode/exitIndexVarNode calls, so each new node becomes a child of whichever node is
 * current at that moment. Every user-given name goes into one global set that rejects duplicates,
 * and after the walk each named node and its ancestors below the root get an internal name if they
 * lack one. At run time incrementIndex advances one node's index and resets its descendants, and
 * clear either resets all indexes or drops every registration.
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
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.internal.WithIndexVariable;

public class IndexVariableManager {

    /**
     * Prefix of generated names; the counter value is appended, so the first internal name after
     * init ends in 1, the next in 2, and so on.
     */
    private static final String INTERNAL_INDEX_VAR_NAME = "$internal_index_variable_";
    private MqlInterpreterContext context;

    /**
     * Top of the tree, created by init with no holder and no parent; clear(false) resets every
     * index starting from here.
     */
    private IndexVarNode root;
    private Set<String> indexVariables; // List of all the index variables
    private Map<String, IndexVarNode> varName2Node; // Mapping of index variables to their associated node
    /**
     * Ancestors of currentIndexVarNode; enterIndexVarNode pushes and exitIndexVarNode pops, so
     * each enter must be matched by exactly one exit.
     */
    private Stack<IndexVarNode> indexVarNodeStack = new Stack<>();
    private IndexVarNode currentIndexVarNode;
    
    /**
     * Numbers the internal names; init resets it but clear does not.
     */
    private int counter = 0;
    
    public IndexVariableManager(MqlInterpreterContext context) {
        this.context = context;
        indexVariables = new HashSet<>();
        varName2Node = new HashMap<>();
    }

    /**
     * Names registered by an earlier call stay in indexVariables until clear(true), and meeting
     * any of them again makes registerIndexVariable throw.
     */
    public void init(ScriptNode model) {
        counter = 0; // reset the counter for each script
        // create the root
        root = new IndexVarNode(null);
        // With no walk in progress currentIndexVarNode is null, so the root gets no parent and
        // nothing is pushed; the matching exit below finds the stack empty and sets current back
        // to null.
        enterIndexVarNode(root);

        if (model.hasQueryNode()) {
            visitQueryNode(model.getQueryNode());
        }

        exitIndexVarNode();
        // populate all index variable nodes
        Set<String> foundIndexVariables = new HashSet<>(indexVariables);
        Iterator<String> iter = foundIndexVariables.iterator();
        while(iter.hasNext()) {
            String indexVar = iter.next();
            IndexVarNode indexVarNode = varName2Node.get(indexVar);
            // Example: root > a (FROM, unnamed) > b (UNNEST named i) gives a an internal name
            // while b keeps i; a node with no named descendant stays unnamed, and HashSet order
            // decides which node gets which number.
            populateIndexVarNode(indexVarNode);
        }
    }

    /**
     * Populate the index variable node and its parents: each one without an index variable
     * gets an internal one.
     */
    protected void populateIndexVarNode(IndexVarNode node) {
        // when on the root, return as there is nothing to do
        if(node.isRoot()) {
            // The root must not be named: its holder is null and setIndexVarName reads the holder.
            return;
        }
        
        // if no index variable, automatically adds an internal variable
        if (!node.hasIndexVarName()) {
            // setIndexVarName also writes the generated name into the holder AST node when that
            // node has none.
            node.setIndexVarName(getInternalIndexVariable());
            registerIndexVariable(node.getIndexVarName(), node);
        }

        // continue with the parents
        populateIndexVarNode(node.getParent());
    }

    protected String getInternalIndexVariable() {
        counter++; // Global counter (even for sub query/array item, since index variable is global)
        return INTERNAL_INDEX_VAR_NAME + counter;
    }
    
    // -------------------------------- UTILITY METHODS TO VISIT THE ABSTRACT SYNTAX TREE --------------------------------------
    
    protected void visitQueryNode(QueryNode queryNode) {
        // if has with or set, need to iterate over to register potential sub queries using index variable
        if (queryNode.hasWithNodes()) {
            // WITH and SET expressions are visited under the current node before any FROM of this
            // query is entered, so their sub query nodes become siblings of that FROM.
            for (WithNode withNode : queryNode.getWithNodes()) {
                visitELNodeForExternalNodes(withNode.getELNode());
            }
        }
        if (queryNode.hasSetNodes()) {
            for (SetNode setNode : queryNode.getSetNodes()) {
                visitELNodeForExternalNodes(setNode.getELNode());
            }
        }
        if (queryNode.hasMultipleSelectNodes()) { // UNION ALL
            visitUnionAll(queryNode);
        } else {
            visitSelectNode(queryNode.getFirstSelectNode());
        }

    }

    protected void visitUnionAll(QueryNode queryNode) {
        // Each select's FROM becomes a separate child of the same current node, so union branches
        // are siblings rather than nested.
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            visitSelectNode(selectNode);
        }
    }

    /**
     * Without FROM there is no iteration node, so the select content is visited under the current
     * node; with FROM it is reached through visitJoin at the innermost level.
     */
    protected void visitSelectNode(SelectNode selectNode) {
        if (selectNode.getFromNode() != null) {
            visitFromNode(selectNode, selectNode.getFromNode());
        } else {
            visitSelectWhat(selectNode);
        }

    }

    protected void visitFromNode(SelectNode parentSelectNode, FromNode fromNode) {
        IndexVarNode indexVarNode = new IndexVarNode(fromNode);

        // register things on the fromNode first
        // register potential external sources
        if (fromNode.hasExpressionSourceNode()) {
            // The source is visited before this node is entered, so a sub query inside the source
            // becomes a child of the enclosing node, not of this FROM.
            visitELNodeForExternalNodes(fromNode.getSourceNode());
        }
        // get index variable
        if (fromNode.hasIndexVariable()) {
            // A user-given name is registered when the node is entered, which is where a duplicate
            // throws.
            indexVarNode.setIndexVarName(fromNode.getIndexVariable());
        }

        // create the node
        enterIndexVarNode(indexVarNode);

        // then continue with let, set, where and unnest
        visitLetNodes(fromNode.getLetNodes());
        visitSetNodes(fromNode.getSetNodes());
        visitWhereNode(fromNode);
        // Unnest and join nodes are entered inside this call, so they nest under this FROM and the
        // select content lands under the innermost of them.
        visitUnnest(parentSelectNode, fromNode, fromNode.getUnnestNode()); // will call visitJoin when no more unnest

        exitIndexVarNode();
    }

    protected void visitLetNodes(List<LetNode> letNodes) {
        for (LetNode letNode : letNodes) {
            visitELNodeForExternalNodes(letNode.getELNode());
        }
    }

    protected void visitSetNodes(List<SetNode> setNodes) {
        for (SetNode setNode : setNodes) {
            visitELNodeForExternalNodes(setNode.getELNode());
        }
    }

    protected void visitWhereNode(IterationNode iterNode) {
        if (iterNode.hasWhereNode()) {
            visitELNodeForExternalNodes(iterNode.getWhereNode().getELNode());
        }
    }

    protected void visitELNodeForExternalNodes(ELNode node) {
        // quick visit to attach sub query/array item to their parent
        // and tag the node when it has no such external nodes
        final boolean[] externalNodes = new boolean[]{false,false,false};
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    externalNodes[0] = true;
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    QueryNode queryNode = subQueryELNode.getQueryNode();
                    // Recursing here nests the sub query's FROM nodes under whatever node is
                    // current when this expression is visited.
                    visitQueryNode(queryNode);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    externalNodes[1] = true;
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    for (ELNode predicate : predicates) {
                        // Predicates are visited with this same visitor, so sub queries and calls
                        // inside them are handled and flagged too.
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    externalNodes[2] = true;
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    // The body of the named parameterized WITH is looked up in the context and
                    // walked again at each call site, under the current node.
                    ConditionalAssignHolder parameterizedWithContent = context
                            .getParameterizedWithContent(paramWithCallNode.getName());
                    visitConditionalAssignHolder(parameterizedWithContent);
                }
                return (Boolean) super.visitExternal(externalNode);
            }
        };
        node.accept((ExprModelVisitor) subQueryVisitor);
        // Tags go only on the top-level node passed in, and a flag set anywhere inside it
        // suppresses the tag; an expression whose only external node is one sub query gets
        // noArrayPredicate and noParamWithCall but not noSubQuery.
        if(!externalNodes[0]) {
            node.addTag("noSubQuery");
        }
        if(!externalNodes[1]) {
            node.addTag("noArrayPredicate");
        }
        if(!externalNodes[2]) {
            node.addTag("noParamWithCall");
        }
    }

    protected void visitUnnest(SelectNode parentSelectNode, FromNode fromNode, UnnestNode unnestNode) {
        if (unnestNode != null) {
            // Each UNNEST becomes a child of the previous FROM or UNNEST; FROM a UNNEST b UNNEST c
            // JOIN d gives root > a > b > c > d.
            IndexVarNode indexVarNode = new IndexVarNode(unnestNode);
            // register potential external sources
            if (unnestNode.hasExpressionSourceNode()) {
                // As for FROM, the source is visited before entering, so its sub queries attach to
                // the enclosing node.
                visitELNodeForExternalNodes(unnestNode.getSourceNode());
            }
            // get index variable
            if (unnestNode.hasIndexVariable()) {
                indexVarNode.setIndexVarName(unnestNode.getIndexVariable());
            }
            // create the node
            enterIndexVarNode(indexVarNode);

            // then continue with unnest
            visitLetNodes(unnestNode.getLetNodes());
            visitSetNodes(unnestNode.getSetNodes());
            visitWhereNode(unnestNode);
            // Recursing before exiting keeps this node current while later unnests, the join,
            // group by and select content are visited.
            visitUnnest(parentSelectNode, fromNode, unnestNode.getUnnestNode()); // will call visitJoin when no more unnest
        } else {
            // End of the chain: the join and select content are visited under the innermost
            // unnest, or under the FROM when there was no unnest.
            visitJoin(parentSelectNode, fromNode, fromNode.getJoinNode());
        }
        // Exits only when a node was entered above, keeping enters and exits paired.
        if (unnestNode != null) {
            exitIndexVarNode();
        }
    }

    protected void visitJoin(SelectNode parentSelectNode, FromNode fromNode, JoinNode joinNode) {
        if (joinNode != null) {
            // Only one join per FROM is read here; its node nests under the innermost unnest or
            // under the FROM.
            IndexVarNode indexVarNode = new IndexVarNode(joinNode);
            // register potential external sources
            if (joinNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(joinNode.getSourceNode());
            }
            // get index variable
            if (joinNode.hasIndexVariable()) {
                indexVarNode.setIndexVarName(joinNode.getIndexVariable());
            }
            // create the node
            enterIndexVarNode(indexVarNode);

            // then continue with the join condition
            visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());

            visitLetNodes(joinNode.getLetNodes());
            visitSetNodes(joinNode.getSetNodes());
            visitWhereNode(joinNode);

            // next should be the group by, then select what
        }

        // Group by and select content run in both cases, under the join node when there is one and
        // otherwise under the innermost unnest or FROM.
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
     * Visits the BY expression, then let, set and having, all under the current node; the caller
     * visits the select content afterwards.
     */
    protected void visitGroupBy(GroupByNode groupByNode) {
        // visit by
        visitELNodeForExternalNodes(groupByNode.getELNode());
        // then let, set, having
        if (groupByNode.hasLetNodes()) {
            visitLetNodes(groupByNode.getLetNodes());
        }
        if (groupByNode.hasSetNodes()) {
            visitSetNodes(groupByNode.getSetNodes());
        }
        if (groupByNode.hasHavingNode()) {
            visitELNodeForExternalNodes(groupByNode.getHavingNode().getELNode());
        }
        // select what will be done after
    }

    /**
     * Order by, offset and limit are visited first; the select node is itself a conditional assign
     * holder whose branches and default content are walked last.
     */
    protected void visitSelectWhat(SelectNode selectNode) {
        // visit order by, limit. When complete visit item/array
        if (selectNode.hasOrderByNode()) {
            visitOrderByNodes(selectNode.getOrderByNodes());
        }
        if (selectNode.hasOffsetNode()) {
            visitELNodeForExternalNodes(selectNode.getOffsetNode().getELNode());
        }
        if (selectNode.hasLimitNode()) {
            visitELNodeForExternalNodes(selectNode.getLimitNode().getELNode());
        }

        visitConditionalAssignHolder(selectNode);
    }

    // -------------------------------- UTILITY METHODS TO VISIT CONDITIONAL PARTS --------------------------------------
    
    /**
     * Visit the items of an array node to find their sub queries
     * 
     * @param arrayNode
     */
    protected void visitArrayNode(ArrayNode arrayNode) {
        // Each item is itself a conditional assign holder, so blocks, arrays and sub queries
        // nested inside items are reached.
        for (int i = 0; i < arrayNode.getSize(); i++) {
            ArrayItemNode itemNode = arrayNode.getItemNode(i);
            visitConditionalAssignHolder(itemNode);
        }
    }

    
    /**
     * Visit the assign, let and set nodes of a block node
     * 
     * @param blockNode
     */
    protected void visitBlockNode(BlockNode blockNode) {
        // Only assign, let and set members are walked; any other member kind is skipped.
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

    /**
     *  Visit the content of an assign node
     * @param assignNode
     */
    protected void visitAssignNode(AssignNode assignNode) {
        visitConditionalAssignHolder(assignNode);
    }

    /**
     * Conditional branches are visited before the default content, and within each branch the
     * condition comes before its content.
     */
    protected void visitConditionalAssignHolder(ConditionalAssignHolder condAssignHolder) {
        // check other and else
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

    private void visitConditionalAssignContentNode(ConditionalAssignContentNode conditionalNode) {
        // get the condition el
        ELNode conditionNode = conditionalNode.getConditionNode();
        visitELNodeForExternalNodes(conditionNode);
        
        if (conditionalNode.hasBlockNode()) {
            visitBlockNode(conditionalNode.getBlockNode());
        } else if (conditionalNode.hasArrayNode()) {
            visitArrayNode(conditionalNode.getArrayNode());
        } else if (conditionalNode.hasSubQueryNode()) {
            visitQueryNode(conditionalNode.getSubQueryNode());
        } else if (conditionalNode.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignmentContentNode(conditionalNode.getMultiCondAssignContentNode());
        } else {
            // When no block, array, sub query or multi-condition content is present, the content
            // is taken as a plain expression.
            visitExpressionNode(conditionalNode.getExpressionNode());
        }
    }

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

    /**
     * Same two-part walk as visitConditionalAssignHolder, applied to an unnamed multi-condition
     * assignment nested inside content.
     */
    private void visitMultiConditionAssignmentContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        // unnamed assign node
        if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes());
        }
        if (multiCondAssignContentNode.hasAssignContentNode()) {
            visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode());
        }
    }

    protected void visitOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        // Walks the order-by entries from last to first, so their sub query nodes are added as
        // children in reverse order.
        Iterator<OrderByNode> it = orderByNodes.descendingIterator();
        while (it.hasNext()) {
            visitELNodeForExternalNodes(it.next().getELNode());
        }
    }

    protected void visitExpressionNode(ExpressionNode expressionNode) {
        visitELNodeForExternalNodes(expressionNode.getELNode());
    }

    protected void visitLetNode(LetNode letNode) {
        visitELNodeForExternalNodes(letNode.getELNode());
    }

    protected void visitSetNode(SetNode setNode) {
        visitELNodeForExternalNodes(setNode.getELNode());
    }
    
    // -------------------------------- UTILITY METHODS --------------------------------------

    protected void enterIndexVarNode(IndexVarNode node) {
        // Links the node under the current one and pushes the current one before making the node
        // current; a user-given name is registered here, so a duplicate is rejected as soon as its
        // second occurrence is entered.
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
        // Returns to the node that was current before the matching enter; an empty stack means the
        // root is being left, so current becomes null.
        if (!indexVarNodeStack.isEmpty()) {
            currentIndexVarNode = indexVarNodeStack.pop();
        } else {
            currentIndexVarNode = null;
        }
    }

    protected void registerIndexVariable(String indexVariable, IndexVarNode node) {
        // User and internal names share one set, so a name used twice anywhere in the script, sub
        // queries included, or a user name equal to a generated one, throws.
        if (indexVariables.contains(indexVariable)) {
            throw new MqlFunctionException(Messages.getMessage("MqlInterpreterContext.indexVariableAlreadyUsed", indexVariable));
        }

        indexVariables.add(indexVariable);
        varName2Node.put(indexVariable, node);
    }

    /**
     * clearAll drops every registration and the tree but keeps counter; otherwise only indexes are
     * reset to -1 across the tree, keeping the names.
     */
    public void clear(boolean clearAll) {
        if (clearAll) {
            indexVariables.clear();
            varName2Node.clear();
            root = null;
        } else if (root != null) {
            root.reset();
        }
    }

    /**
     * True for internal names as well as user-given ones.
     */
    public boolean contains(String indexVariable) {
        return indexVariables.contains(indexVariable);
    }

    public int incrementIndex(String indexVariable) {
        IndexVarNode indexVarNode = varName2Node.get(indexVariable);
        // Only names registered by init are accepted; any other name throws.
        if (indexVarNode == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlInterpreterContext.unknownIndexVariable", indexVariable));
        }

        // Example: a fresh node at -1 returns 0, then 1, then 2; because setIndex resets every
        // descendant to -1, an inner iteration restarts at 0 each time its outer one advances.
        int index = indexVarNode.getIndex();
        index++;
        indexVarNode.setIndex(index);
        return index;
    }
    
    // index var node
    
    private static class IndexVarNode {

        /**
         * The FROM, UNNEST or JOIN AST node this tree node stands for; null only for the root.
         */
        private WithIndexVariable holder;
        private String indexVarName;
        /**
         * -1 before the first increment and after any reset; the first increment makes it 0.
         */
        private int index = -1;

        private IndexVarNode parent;
        private List<IndexVarNode> children; // created lazily

        public IndexVarNode(WithIndexVariable holder) {
            this.holder = holder;
        }

        /**
         * Only the root is created without a parent; enterIndexVarNode sets the parent of every
         * other node.
         */
        public boolean isRoot() {
            return parent == null;
        }
        
        /**
         * Recursively sets this node and each descendant back to -1.
         */
        public void reset() {
            index = -1;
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

        public void setIndexVarName(String indexVarName) {
            this.indexVarName = indexVarName;
            // Copies the name into the AST node only when it has none, so a name already there is
            // kept.
            if (!holder.hasIndexVariable()) {
                holder.setIndexVariable(indexVarName);
            }
        }

        public boolean hasIndexVarName() {
            return indexVarName != null;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
            // Any change to this node's index restarts all nested indexes.
            resetChildren();
        }

        public boolean hasChildren() {
            return children != null && !children.isEmpty();
        }

        private List<IndexVarNode> getChildren() {
            // Creates the list on first add; hasChildren treats a missing list as empty.
            if (children == null) {
                children = new ArrayList<>();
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

}
