/*
 * Walks a built MQL main function tree once, after construction, to prepare aggregation handling
 * and output-path references. It uses visitor callbacks for the MQL functions and, inside each, an
 * expression visitor over the EL nodes. While it does so it grows a tree of AggVarNode scopes that
 * mirrors the nesting of aggregation contexts. Each aggregation function call found in a
 * collecting expression gets a unique generated variable name, recorded in the current scope and
 * appended to the call node as an AggVariableNode. Each scope is keyed by its function, or by
 * function and condition index, so reset can later null those variables in the expression store.
 * Output paths read by expressions mark the matching earlier assignment with a block-assign "ref"
 * annotation.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.AggregationVariableManager;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractGroupByCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractJoinFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractLetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractSetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ArrayFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ConditionalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ExpressionEvalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FromFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FromRecursiveFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FullAggregationCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByGroupAsCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.IndexFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.IsoFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.LetSingleFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.LimitFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MapAndCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionUtils;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionsVisitor;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MultiFromFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MultiOrderByFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MultiUnnestFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OffsetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OrderByFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.PartialAggregationCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.RecordFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.SetSingleFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnionAllFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnnestFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnnestRecursiveFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.WhereFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.WithFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.AggVariableNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * A mql function post build processor that allows to do some treatment after functions build. <br>
 * 1. Set aggregation functions context and check some aggregation functions illegal usage. <br>
 * 2. Set used and aggregation variables into current context.
 *
 */
public class MainFunctionPostBuildProcessor implements AggregationVariableManager, MqlFunctionsVisitor<Boolean> {

    /** The interpreter context. */
    private MqlInterpreterContext interpreterContext;

    /** Current used varaible names. */
    private Set<String> usedVariableNames;

    /** MQL functions to aggregation variables. */
    private Map<FuncKey, AggVarNode> aggVarNodeMap;

    /** Root node to store aggregation variables fill order. */
    private AggVarNode root;

    /** Current node to store aggregation variables fill order. */
    private AggVarNode currentAggVarNode;

    /** Current stack to track aggregation variables fill order. */
    private Stack<AggVarNode> aggVarNodeStack = new Stack<>();

    /** Current stack to track a record function path. */
    private Stack<String> pathStack = new Stack<>();

    /** Current stack to track all parameterized with nodes. */
    private Stack<VisitedParamWith> visitedParameterizedWithStack = new Stack<>();

    /**
     * Construct the mql function post build processor with specified interpreter context.
     * 
     * @param interpreterContext the interpreter context
     */
    public MainFunctionPostBuildProcessor(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
        this.usedVariableNames = new HashSet<>();

        // Seeding with the user variables makes getUniqueAggVariableName skip their names, so a
        // generated aggregation variable never shadows a user variable.
        this.usedVariableNames.addAll(interpreterContext.getUserVariables());

        this.aggVarNodeMap = new HashMap<>();
    }

    /**
     * Initialize this manager for specified main function.
     * 
     * @param mainFunction The main function.
     */
    public void init(MainFunction mainFunction) {
        // The root scope is explicitly NONE, so getCurrentAggContextType, walking up from any
        // nested scope whose type is null, always ends at a concrete type.
        this.root = new AggVarNode(interpreterContext, AggregationContext.Type.NONE);

        // With no current scope yet, enterAggVarNode pushes nothing and simply makes the root
        // current.
        enterAggVarNode(root);

        // Every callback and nested EL visit below adds its scopes under the root through the
        // shared currentAggVarNode and aggVarNodeStack.
        mainFunction.accept(this);

        // Leaving the root empties the scope stack, so currentAggVarNode ends up null again after
        // the walk.
        exitAggVarNode();
    }

    @Override
    public void reset(MqlFunction<?, ?> function) {
        // Only functions that opened their own scope are registered (expressions, aggregation
        // collects, group-bys), so other functions find nothing and the call does nothing.
        AggVarNode aggVarNode = this.aggVarNodeMap.get(new FuncKey(function));

        if (aggVarNode != null) {
            aggVarNode.reset();
        }
    }

    @Override
    public void reset(MqlFunction<?, ?> function, int index) {
        // Used for the condition scopes of a conditional, registered under the function together
        // with the condition index; the single-argument reset uses index -1 and cannot reach them.
        AggVarNode aggVarNode = this.aggVarNodeMap.get(new FuncKey(function, index));

        if (aggVarNode != null) {
            aggVarNode.reset();
        }
    }

    @Override
    public Boolean visitRoot(MainFunction mainFunction) {
        return visitChildren(mainFunction);
    }

    @Override
    public Boolean visitRecord(RecordFunction recordFunction) {
        return visitChildren(recordFunction);
    }

    @Override
    public Boolean visitAssign(AssignFunction assignFunction) {
        // The target name becomes a segment of the current path that addExprNodeToAggFuncCollector
        // turns into the suffix of generated variable names.
        pushPath(assignFunction.getTargetName());

        visitChildren(assignFunction);

        // Must balance the push above; otherwise later siblings would inherit this name in their
        // path.
        popPath();

        return true;
    }

    @Override
    public Boolean visitConditional(ConditionalFunction conditionalFunction) {
        List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();

        for (int i = 0; i < conditionNodes.size(); i++) {
            ELNode conditionNode = conditionNodes.get(i);

            // new aggregation variable context
            AggVarNode aggVarNode = new AggVarNode(interpreterContext);
            // Each condition gets its own scope with a null type, so it inherits the enclosing
            // aggregation context but its variables can be reset separately by index.
            registerAggVarNode(conditionalFunction, i, aggVarNode);
            enterAggVarNode(aggVarNode);

            try {
                // Aggregation calls are collected before the general EL visit so that the
                // variables they create belong to this condition's scope and not to a nested one.
                addExprNodeToAggFuncCollector(conditionNode);

                visitELNode(conditionNode, conditionalFunction);
            } finally {
                exitAggVarNode();
            }
        }

        // The branches are visited after all conditions and in the enclosing scope, not in any
        // condition scope.
        return visitChildren(conditionalFunction);
    }

    @Override
    public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
        // One scope per evaluated expression, registered with index -1, lets reset clear exactly
        // the aggregation variables of this expression and of anything nested in it.
        AggVarNode aggVarNode = new AggVarNode(interpreterContext);
        registerAggVarNode(exprEvalFunction, aggVarNode);
        enterAggVarNode(aggVarNode);

        try {
            ELNode exprNode = exprEvalFunction.getExprNode();

            addExprNodeToAggFuncCollector(exprNode);

            visitELNode(exprNode, exprEvalFunction);
        } finally {
            // Restoring in finally keeps the scope stack balanced even when the EL visit throws
            // for a recursive parameterized with that aggregates.
            exitAggVarNode();
        }
        return true;
    }

    @Override
    public Boolean visitFrom(FromFunction fromFunction) {
        // Only a source given as an expression is walked, for subqueries and output paths;
        // aggregation calls in it are not collected.
        if (fromFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = fromFunction.getSourceNode();

            visitELNode(sourceExpr, fromFunction);
        }

        return visitChildren(fromFunction);
    }

    @Override
    public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        return visitChildren(fromRecursiveFunction);
    }

    @Override
    public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
        // Walks each parameter of the chained iteration list for expression sources before the
        // children.
        visitELNode(multiFromFunction.getIterParam(), multiFromFunction);

        return visitChildren(multiFromFunction);
    }

    @Override
    public Boolean visitUnnest(UnnestFunction unnestFunction) {
        if (unnestFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = unnestFunction.getSourceNode();

            visitELNode(sourceExpr, unnestFunction);
        }

        return visitChildren(unnestFunction);
    }

    @Override
    public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        return visitChildren(unnestRecursiveFunction);
    }

    @Override
    public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        visitELNode(multiUnnestFunction.getIterParam(), multiUnnestFunction);

        return visitChildren(multiUnnestFunction);
    }

    @Override
    public Boolean visitIndex(IndexFunction indexFunction) {
        ELNode indexVariableStartValue = indexFunction.getIndexVariableStartValue();

        // A start value without children is not walked.
        if (indexVariableStartValue != null && indexVariableStartValue.hasChildren()) {
            visitELNode(indexFunction.getIndexVariableStartValue(), indexFunction);
        }

        return visitChildren(indexFunction);
    }

    @Override
    public Boolean visitLet(AbstractLetFunction letFunction) {
        // The variable name is pushed before the expression is walked, so aggregation variables
        // created in nested expressions carry it in their suffix.
        pushPath(letFunction.getVariable());

        visitELNode(letFunction.getExprNode(), letFunction);

        visitChildren(letFunction);

        popPath();

        return true;
    }

    @Override
    public Boolean visitSet(AbstractSetFunction setFunction) {
        pushPath(setFunction.getVariable());

        visitELNode(setFunction.getExprNode(), setFunction);

        visitChildren(setFunction);

        popPath();

        return true;
    }

    @Override
    public Boolean visitWhere(WhereFunction whereFunction) {
        // The where condition is walked for subqueries, parameterized with calls and output paths
        // only; aggregation calls in it do not get variables here.
        visitELNode(whereFunction.getWhereExprNode(), whereFunction);

        visitChildren(whereFunction);

        return true;
    }

    @Override
    public Boolean visitJoin(AbstractJoinFunction joinFunction) {
        if (joinFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = joinFunction.getSourceNode();

            visitELNode(sourceExpr, joinFunction);
        }

        // The join condition is walked after the source, both in the current scope.
        visitELNode(joinFunction.getJoinConditionExpr(), joinFunction);

        return visitChildren(joinFunction);
    }

    @Override
    public Boolean visitOrderBy(OrderByFunction orderByFunction) {
        visitELNode(orderByFunction.getOrderByExpr(), orderByFunction);

        return visitChildren(orderByFunction);
    }

    @Override
    public Boolean visitMultiOrderBy(MultiOrderByFunction multiOrderByFunction) {
        // Each order-by key is walked in order within the current scope.
        for (ELNode orderByExpr : multiOrderByFunction.getOrderByExprNodes()) {
            visitELNode(orderByExpr, multiOrderByFunction);
        }

        return visitChildren(multiOrderByFunction);
    }

    @Override
    public Boolean visitLimit(LimitFunction limitFunction) {
        visitELNode(limitFunction.getLimitExprNode(), limitFunction);

        return visitChildren(limitFunction);
    }

    @Override
    public Boolean visitOffset(OffsetFunction offsetFunction) {
        visitELNode(offsetFunction.getOffsetExprNode(), offsetFunction);

        return visitChildren(offsetFunction);
    }

    @Override
    public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
        return visitChildren(mapAndCollectFunction);
    }

    @Override
    public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        // Partial aggregation opens a PARTIAL scope, in which addExprNodeToAggFuncCollector turns
        // mixed functions into standard variables and flags pure aggregation functions as errors.
        return visitAggregationCollectFunction(partialAggFunction, AggregationContext.Type.PARTIAL);
    }

    @Override
    public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
        // Full aggregation opens a FULL scope, where aggregation calls keep the AGGREGATION kind.
        return visitAggregationCollectFunction(fullAggFunction, AggregationContext.Type.FULL);
    }

    protected boolean visitAggregationCollectFunction(AbstractCollectFunction aggCollectFunction,
            AggregationContext.Type aggCtxType) {
        // The scope type is set explicitly rather than inherited, so everything below this collect
        // function sees this type unless a deeper scope sets its own.
        AggVarNode aggVarNode = new AggVarNode(interpreterContext, aggCtxType);
        registerAggVarNode(aggCollectFunction, aggVarNode);
        enterAggVarNode(aggVarNode);

        // Unlike the expression and condition scopes, this exit is not in a finally block.
        visitChildren(aggCollectFunction);

        exitAggVarNode();
        return true;
    }

    @Override
    public Boolean visitGroupBy(GroupByCollectFunction groupByFunction) {
        return visitGroupByCollectFunction(groupByFunction);
    }

    @Override
    public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunction) {
        return visitGroupByCollectFunction(groupByGroupAsFunction);
    }

    @Override
    public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
        return visitChildren(unionAllFunction);
    }

    @Override
    public Boolean visitArray(ArrayFunction arrayFunction) {
        return visitChildren(arrayFunction);
    }

    @Override
    public Boolean visitWith(WithFunction withFunction) {
        // The with variable name becomes a path segment for aggregation variable names generated
        // inside its children.
        pushPath(withFunction.getVariable());

        visitChildren(withFunction);

        popPath();

        return true;
    }

    /**
     * Nothing below this function is walked.
     */
    @Override
    public Boolean visitIso(IsoFunction isoFunction) {
        // do nothing
        return true;
    }

    /**
     * Children are visited in index order; the shared path and scope stacks depend on this
     * depth-first order to pair each push with its pop.
     */
    protected boolean visitChildren(AbstractMqlFunction function) {
        for (int i = 0; i < function.getChildrenSize(); i++) {
            function.getChild(i).accept(this);
        }

        return true;
    }

    /**
     * Group-by nodes inherit the enclosing context, except that outside any aggregation they
     * aggregate over each group (FULL). Group-by expressions are visited without collecting
     * aggregation variables. Having, var and order-by expressions do collect them.
     */
    protected boolean visitGroupByCollectFunction(AbstractGroupByCollectFunction function) {
        // Passing null for the type makes the scope inherit from its parents; e.g. a group-by at
        // top level (root NONE) becomes FULL, while one inside a PARTIAL collect stays PARTIAL.
        AggVarNode aggVarNode = new AggVarNode(interpreterContext,
                currentAggVarNode.getCurrentAggContextType() == AggregationContext.Type.NONE
                        ? AggregationContext.Type.FULL : null);
        registerAggVarNode(function, aggVarNode);
        enterAggVarNode(aggVarNode);

        // Group-by keys are walked inside the new scope but are not passed to the collector, so
        // they get no aggregation variables.
        function.getGroupByExprs().stream().forEach(e -> visitELNode(e, function));
        if (function.hasHavingExprNode()) {
            ELNode exprNode = function.getHavingExprNode();

            // A having expression may hold aggregation calls over each group, so they are given
            // variables in this group-by scope.
            addExprNodeToAggFuncCollector(exprNode);

            visitELNode(exprNode, function);
        }
        // Each var expression is collected and walked in turn, in list order, which fixes the
        // order of generated names and their _2, _3 suffixes.
        if (function.hasVarExprs()) {
            for (ELNode exprNode : function.getVarExprNodes()) {
                addExprNodeToAggFuncCollector(exprNode);

                visitELNode(exprNode, function);
            }
        }

        if (function.hasOrderByNodes()) {
            for (ELNode exprNode : function.getOrderByExprNodes()) {
                addExprNodeToAggFuncCollector(exprNode);

                visitELNode(exprNode, function);
            }
        }

        // Children are visited inside the group-by scope, so their expressions inherit its type.
        visitChildren(function);

        exitAggVarNode();
        return true;
    }

    /**
     * Follows the chain through next() until it is null; parameters without an expression source
     * are skipped.
     */
    protected void visitELNode(IterParam iterParam, AbstractMqlFunction function) {
        for (IterParam param = iterParam; param != null; param = param.next()) {
            if (param.hasExpressionSourceNode()) {
                visitELNode(param.getSourceNode(), function);
            }
        }
    }

    /**
     * Walks an expression for nested subqueries, predicates of paths, parameterized with calls and
     * output paths, handing output paths to handleOutputPaths once the whole tree has been
     * visited.
     */
    protected void visitELNode(ELNode node, AbstractMqlFunction function) {
        // do not dig noSubQuery, noArrayPredicate, noParamWithCall and noOutputPath sub tree
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall", "noOutputPath")) {
            return;
        }

        // Collected into a set, so a path read several times in one expression is handled once.
        Set<String> outputPaths = new HashSet<>();

        // The ALL policy makes the walk enter every branch of conditional expressions, so calls
        // and paths in any branch are reached.
        BaseBooleanExprModelVisitor elNodeVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;

                    // The subquery's functions are visited by this processor itself, so their
                    // scopes nest under the current scope and share the path and parameterized
                    // with stacks.
                    subQueryELNode.getFunction().accept(MainFunctionPostBuildProcessor.this);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;

                    // Predicates are walked with this same EL visitor, so paths and calls inside
                    // them are also found.
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();

                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;

                    String paramWithName = paramWithCallNode.getName();

                    // A name already on the visited stack, compared case-insensitively, is a
                    // recursive call; its function is not visited again, which stops the walk from
                    // looping on recursion.
                    if (isRecursiveParameterizedWith(paramWithName)) {
                        // find recursive call of parameterized with
                        if (isAggContextInParameterizedWith(paramWithName)) {
                            // Recursion is refused when aggregation was collected in the called
                            // with or in any with entered after it; see
                            // isAggContextInParameterizedWith.
                            throw new MqlFunctionException(
                                    Messages.getMessage("AggregationFunction.notSupportedInRecursion",
                                            paramWithName));
                        }
                    } else if (paramWithCallNode.hasFunction()) {
                        // The entry is pushed before visiting the body, so aggregation found in
                        // the body marks it and a call to itself inside the body is seen as
                        // recursive.
                        enterParameterizedWith(paramWithName);

                        paramWithCallNode.getFunction().accept(MainFunctionPostBuildProcessor.this);

                        // Popped after the body, so a later, non-nested call to the same name is
                        // visited normally.
                        exitParameterizedWith();
                    }
                }

                // The default external handling still runs after the cases above.
                return (Boolean) super.visitExternal(externalNode);
            }

            @Override
            public Boolean visitHPath(ELNode hPathNode) {
                String path = hPathNode.getImage();

                // Only paths that MqlUtils recognises as output paths are kept; the full image,
                // prefix included, is stored.
                if (MqlUtils.isOutputPath(path)) {
                    outputPaths.add(path);
                }

                return (Boolean) super.visitHPath(hPathNode);
            }
        };

        node.accept((ExprModelVisitor) elNodeVisitor);

        if (!outputPaths.isEmpty()) {
            handleOutputPaths(function, outputPaths);
        }
    }

    protected void handleOutputPaths(AbstractMqlFunction function, Set<String> outputPaths) {
        for (String outputPath : outputPaths) {
            handleOutputPath(function, outputPath);
        }
    }

    /**
     * Searches, from the nearest enclosing holder level outward, for the assignment that the
     * output path reads, and marks it via handleOutputPathInRecordFunc.
     */
    protected void handleOutputPath(AbstractMqlFunction function, String outputPath) {
        // A LET or SET of a block holds its expression itself, and is the level searched first.
        AbstractMqlFunction ancestor = (function instanceof LetSingleFunction || function instanceof SetSingleFunction)
                && function.getParent() instanceof RecordFunction ? function
                        : MqlFunctionUtils.getFirstAncestor(function, AssignFunction.class, LetSingleFunction.class,
                                SetSingleFunction.class);

        // When no assign, let or set encloses the function, the path is left unmarked.
        if (ancestor != null) {
            // The cast relies on each assign, let or set found here having a record function as
            // its parent.
            RecordFunction recordFunction = (RecordFunction) ancestor.getParent();

            // The prefix is stripped once; the remaining dotted path is matched against assign
            // target names.
            String path = MqlUtils.removeOutputPathPrefix(outputPath);

            // Only siblings placed before the ancestor inside its record are searched, so a path
            // can refer only to an earlier assignment.
            boolean found = handleOutputPathInRecordFunc(recordFunction, ancestor, path);

            // Each round moves one holder level outward; the loop stops on a match or when no
            // outer assign, let or set is left.
            while (!found && ancestor != null) {
                // The next holder is searched from the record function, so the search continues in
                // the record that contains it.
                ancestor = MqlFunctionUtils.getFirstAncestor(recordFunction, AssignFunction.class,
                        LetSingleFunction.class, SetSingleFunction.class);

                if (ancestor != null) {
                    recordFunction = (RecordFunction) ancestor.getParent();

                    found = handleOutputPathInRecordFunc(recordFunction, ancestor, path);
                }
            }
        }
    }

    /**
     * Matches the first segment of path against assign targets among the record's children,
     * stopping at function; a null function searches every child.
     */
    protected boolean handleOutputPathInRecordFunc(RecordFunction recordFunction, AbstractMqlFunction function,
            String path) {
        // E.g. path "a.b.c" gives segment "a" and, later, sub path "b.c"; a path without a dot, or
        // starting with one, is matched whole.
        String segment = path;

        int dotIndex = path.indexOf('.');
        if (dotIndex > 0) {
            segment = path.substring(0, dotIndex);
        }

        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = recordFunction.getChild(i);

            // Comparison is by identity, so only assignments before this exact child count.
            if (childFunc == function) {
                // end search on function
                break;
            } else if (childFunc instanceof AssignFunction) {
                AssignFunction assignFunction = (AssignFunction) childFunc;

                // When the name matches but the deeper path is not found, the loop continues to
                // later assigns with the same target name.
                if (assignFunction.getTargetName().equals(segment)) {
                    // A path with no dot names the holder assignment itself.
                    if (dotIndex <= 0) {
                        // no '.' found, holder assign found
                        if (!MqlFunctionUtils.hasAnnotation(assignFunction, AnnotationType.BLOCK_ASSIGN, "ref")) {
                            // add @ref to holder assign
                            MqlAnnotationNode refAnnotationNode = new MqlAnnotationNode();
                            refAnnotationNode.setType(AnnotationType.BLOCK_ASSIGN);
                            refAnnotationNode.setName("ref");

                            // The annotation is added only once, however many expressions read
                            // this path.
                            assignFunction.addAnnotationNode(refAnnotationNode);
                        }

                        return true;
                    } else {
                        // '.' found, continue to check in child record function

                        String subPath = path.substring(dotIndex + 1);

                        // get child of assign
                        AbstractMqlFunction singleChild = assignFunction.getSingleChild();

                        // A record child continues the search with the rest of the path; e.g.
                        // "a.b" finds assign "b" inside the record assigned to "a".
                        if (singleChild instanceof RecordFunction) {
                            RecordFunction subRecordFunc = (RecordFunction) singleChild;

                            // recursively search holder assign in child
                            boolean handled = handleOutputPathInRecordFunc(subRecordFunc, null, subPath);

                            if (handled) {
                                return true;
                            }
                        } else if (singleChild instanceof ConditionalFunction) {
                            ConditionalFunction conditionalFunc = (ConditionalFunction) singleChild;

                            // recursively search holder assign in if/else case construct
                            boolean handled = handleOutputPathInConditionalFunc(conditionalFunc, null, subPath);

                            if (handled) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Returning false lets handleOutputPath move one holder level outward.
        return false;
    }

    /**
     * Searches every branch of the conditional and marks a matching holder in each, so every
     * branch that may produce the value is covered.
     */
    protected boolean handleOutputPathInConditionalFunc(ConditionalFunction conditionalFunc,
            AbstractMqlFunction function, String path) {
        boolean handled = false;

        // The loop does not stop at the first match; handled stays true once any branch reports a
        // match.
        for (int j = 0; j < conditionalFunc.getChildrenSize(); j++) {
            AbstractMqlFunction condChild = conditionalFunc.getChild(j);

            if (condChild instanceof RecordFunction) {
                boolean recFuncHandled = handleOutputPathInRecordFunc((RecordFunction) condChild, null, path);
                if (recFuncHandled) {
                    handled = true;
                }
            } else if (condChild instanceof ConditionalFunction) {
                boolean condFuncHandled = handleOutputPathInConditionalFunc((ConditionalFunction) condChild, null,
                        path);
                if (condFuncHandled) {
                    handled = true;
                }
            }
        }

        // True when at least one branch, possibly nested, contained the holder.
        return handled;
    }

    /**
     * Finds the aggregation function calls in an expression and gives each a generated variable in
     * the current scope, with a kind that depends on that scope's aggregation type.
     */
    protected void addExprNodeToAggFuncCollector(ELNode exprNode) {
        List<ELNode> aggFuncNodes = new ArrayList<>();

        // Collects every call the interpreter context reports as an aggregation function, and
        // still descends into its arguments through super.
        BaseBooleanExprModelVisitor aggFuncCollector = new BaseBooleanExprModelVisitor() {
            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                if (interpreterContext.isAggregationFunction(functionNode)) {
                    aggFuncNodes.add(functionNode);
                }

                return (Boolean) super.visitFunctionCall(functionNode);
            }
        };

        // The DSL content is set before the walk starts.
        aggFuncCollector.setDslContent(interpreterContext.getDslContent());

        // run aggregation function collector
        exprNode.accept((ExprModelVisitor) aggFuncCollector);

        if (!aggFuncNodes.isEmpty()) {
            // The type is read from the current scope, walking up through scopes whose own type is
            // null.
            AggregationContext.Type currentAggContextType = currentAggVarNode.getCurrentAggContextType();

            String outputPath = getCurrentPath();

            // Dots of the path become underscores; e.g. path "order.total" gives suffix
            // "order_total".
            String aggVarNameSuffix = outputPath.replace('.', '_');

            for (ELNode aggFuncNode : aggFuncNodes) {
                // Lower-casing makes e.g. "SUM" and "sum" produce the same base name "$sum".
                String aggFuncName = aggFuncNode.getImage().toLowerCase();

                MqlFunctionException partialAggException = null;

                AggVariableNode.Kind aggVarNodeKind = AggVariableNode.Kind.AGGREGATION;

                // Inside a partial aggregation, or outside any aggregation (a SELECT without FROM
                // has one row, the input), mixed functions become standard variables. Pure
                // aggregation functions are logged as errors and marked ERROR, not thrown, so the
                // rest of the query is still processed.
                if (currentAggContextType == AggregationContext.Type.PARTIAL
                        || currentAggContextType == AggregationContext.Type.NONE) {
                    QueryLangFunction.FunctionType functionType = interpreterContext.getFunctionType(aggFuncNode);

                    // mixed aggregation function case in partial aggregation context
                    if (functionType == QueryLangFunction.FunctionType.MIXED) {
                        aggVarNodeKind = AggVariableNode.Kind.STANDARD;
                    } else if (functionType == QueryLangFunction.FunctionType.AGGREGATION) {
                        aggVarNodeKind = AggVariableNode.Kind.ERROR;

                        partialAggException = new MqlFunctionException(
                                Messages.getMessage("AggregationFunction.aggFuncInPartialAggContext", aggFuncName));
                        partialAggException.setRangeAndDslContent(aggFuncNode.getFullRange(), null);
                        interpreterContext.logException(partialAggException);
                    }
                }

                String aggVariableName = getAggVariableName(aggFuncName, aggVarNameSuffix);
                // Recording the name in the current scope lets reset later put null for it in the
                // expression store.
                currentAggVarNode.addAggregationVariable(aggVariableName);

                // The kind chosen above, AGGREGATION, STANDARD or ERROR, travels with the node
                // added to the call.
                AggVariableNode aggVarNode = new AggVariableNode(ELNodeType.STRING_LITERAL, aggVariableName,
                        aggVarNodeKind);

                // A call keeps the variable an earlier build of the same model gave it
                int nbrOfArgs = aggFuncNode.getNbrOfChildren();
                // The check looks only at the last argument; a call with no arguments always gets
                // the new node.
                if (nbrOfArgs == 0 || !(aggFuncNode.getChild(nbrOfArgs - 1) instanceof AggVariableNode)) {
                    aggFuncNode.addChild(aggVarNode);
                }

                // mark aggregation context in current parameterized with
                setAggContextInParamWith();
            }
        }
    }

    /**
     * Builds "$" + function name, plus "_for_" + suffix when the suffix is not blank; e.g. "sum"
     * and "order_total" give "$sum_for_order_total", and an empty path gives "$sum".
     */
    protected String getAggVariableName(String aggFuncName, String aggVarNameSuffix) {
        String prefix = "$" + aggFuncName;

        String aggVariableName;
        if (aggVarNameSuffix != null && !aggVarNameSuffix.trim().isEmpty()) {
            aggVariableName = prefix + "_for_" + aggVarNameSuffix;
        } else {
            aggVariableName = prefix;
        }

        return getUniqueAggVariableName(aggVariableName, usedVariableNames);
    }

    protected String getUniqueAggVariableName(String name, Set<String> names) {
        // Starting at 1 and incrementing before use means the first alternative is "_2"; e.g.
        // "$sum" taken gives "$sum_2", then "$sum_3".
        int index = 1;

        String uniqueName = name;
        while (names.contains(uniqueName)) {
            index++;
            uniqueName = name + "_" + index;
        }

        // The chosen name is added to the set, so a later call with the same base name gets the
        // next suffix.
        names.add(uniqueName);

        return uniqueName;
    }

    /**
     * Joins the path stack with dots; e.g. pushes "order" then "total" give "order.total", and an
     * empty stack gives "".
     */
    protected String getCurrentPath() {
        StringBuilder buf = new StringBuilder();

        // The Stack iterator runs from the bottom, so the outermost segment comes first.
        Iterator<String> iter = pathStack.iterator();

        boolean first = true;
        while (iter.hasNext()) {
            if (!first) {
                buf.append(".");
            }

            String segment = iter.next();
            buf.append(segment);

            // first set to false
            first = false;
        }

        return buf.toString();
    }

    protected void pushPath(String path) {
        pathStack.push(path);
    }

    protected void popPath() {
        pathStack.pop();
    }

    /**
     * Attaches the new scope under the current one and saves the current on the stack, so
     * exitAggVarNode can return to it.
     */
    protected void enterAggVarNode(AggVarNode node) {
        // A null current scope, as at the start of init, leaves the new scope without a parent; it
        // becomes the top of the tree.
        if (currentAggVarNode != null) {
            currentAggVarNode.addChild(node);

            aggVarNodeStack.push(currentAggVarNode);
        }

        currentAggVarNode = node;
    }

    /**
     * An empty stack means the top scope is being left, after which no scope is current.
     */
    protected void exitAggVarNode() {
        if (!aggVarNodeStack.isEmpty()) {
            currentAggVarNode = aggVarNodeStack.pop();
        } else {
            currentAggVarNode = null;
        }
    }

    /**
     * The key uses index -1; a later registration of the same function replaces the earlier scope.
     */
    protected void registerAggVarNode(MqlFunction<?, ?> function, AggVarNode aggVarNode) {
        aggVarNodeMap.put(new FuncKey(function), aggVarNode);
    }

    /**
     * Used for conditions, so each condition of one conditional has its own entry beside the index
     * -1 entry of the function itself.
     */
    protected void registerAggVarNode(MqlFunction<?, ?> function, int index, AggVarNode aggVarNode) {
        aggVarNodeMap.put(new FuncKey(function, index), aggVarNode);
    }

    /**
     * The function key for {@link MainFunctionPostBuildProcessor#aggVarNodeMap}.
     *
     */
    private static class FuncKey {

        /**
         * Compared with Objects.equals, so key equality follows the function's own equals.
         */
        private MqlFunction<?, ?> function;
        /**
         * -1 stands for the function as a whole; zero or more are condition indexes.
         */
        private int index;

        public FuncKey(MqlFunction<?, ?> function) {
            this(function, -1);
        }

        public FuncKey(MqlFunction<?, ?> function, int index) {
            super();

            this.function = function;
            this.index = index;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the same function and index give the same hash.
            return Objects.hash(function, index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            FuncKey other = (FuncKey) obj;

            return Objects.equals(function, other.function) && index == other.index;
        }
    }

    /**
     * The variable node to store aggregation variables.
     *
     */
    private static class AggVarNode {

        /**
         * Gives reset access to the expression store where aggregation variables are held.
         */
        private MqlInterpreterContext context;

        /**
         * A tree node is a parent for any other tree node.
         */
        private AggVarNode parent;

        /**
         * Children of current tree node.
         */
        private List<AggVarNode> children;

        /**
         * Keeps all intermediate variables for aggregation functions or something else.
         */
        private Set<String> aggregationVariables;

        /**
         * A null type means this scope takes its type from the nearest parent with a non-null
         * type.
         */
        private AggregationContext.Type aggCtxType;

        /**
         * Construct aggregation variable node for specified interpreter context.
         * 
         * @param context The interpreter context.
         */
        public AggVarNode(MqlInterpreterContext context) {
            this(context, null);
        }

        /**
         * Pass NONE, PARTIAL or FULL to fix the type, or null to inherit it.
         */
        public AggVarNode(MqlInterpreterContext context, AggregationContext.Type aggCtxType) {
            super();

            this.context = context;
            this.aggCtxType = aggCtxType;
        }

        public boolean hasChildren() {
            return children != null && !children.isEmpty();
        }

        private List<AggVarNode> getChildren() {
            if (children == null) {
                children = new ArrayList<>();
            }

            return children;
        }

        private boolean hasParent() {
            return parent != null;
        }

        private AggVarNode getParent() {
            return parent;
        }

        private void setParent(AggVarNode parent) {
            this.parent = parent;
        }

        /**
         * Add a children node.
         * 
         * @param child The child node.
         */
        public void addChild(AggVarNode child) {
            getChildren().add(child);

            child.setParent(this);
        }

        private AggregationContext.Type getAggCtxType() {
            return aggCtxType;
        }

        /**
         * E.g. a condition scope (null) inside a FULL collect scope under the NONE root returns
         * FULL.
         */
        public AggregationContext.Type getCurrentAggContextType() {
            AggVarNode node = this;

            AggregationContext.Type type = node.getAggCtxType();

            // Stops at the first non-null type; it returns null only when no scope up to the top
            // has a type.
            while (type == null && node.hasParent()) {
                node = node.getParent();

                type = node.getAggCtxType();
            }

            return type;
        }

        /**
         * Add an aggregation variable name.
         * 
         * @param aggVariable The added aggregation variable name.
         */
        public void addAggregationVariable(String aggVariable) {
            if (aggregationVariables == null) {
                aggregationVariables = new HashSet<>();
            }

            aggregationVariables.add(aggVariable);
        }

        /**
         * Reset the aggregation variables of this node and its children in the store.
         */
        public void reset() {
            // A scope that never got a variable skips the store and only resets its children.
            if (aggregationVariables != null) {
                // reset aggregation variable node
                for (String aggVar : aggregationVariables) {
                    // The value is set to null in the store rather than removed.
                    context.getExprLangContext().getStore().put(aggVar, null);
                }
            }

            // Nested scopes, such as subqueries or group-bys below this one, are cleared along
            // with it.
            if (hasChildren()) {
                // reset children node
                for (AggVarNode node : getChildren()) {
                    node.reset();
                }
            }
        }
    }

    /**
     * Records entry into a parameterized with body; must be paired with exitParameterizedWith.
     */
    protected void enterParameterizedWith(String name) {
        visitedParameterizedWithStack.push(new VisitedParamWith(name));
    }

    /**
     * Marks only the innermost with being visited; outer entries stay unmarked, and outside any
     * with it does nothing.
     */
    protected void setAggContextInParamWith() {
        if (!visitedParameterizedWithStack.isEmpty()) {
            visitedParameterizedWithStack.peek().setAggContext();
        }
    }

    /**
     * Scans the whole stack, case-insensitively, for a with of this name already being visited.
     */
    protected boolean isRecursiveParameterizedWith(String name) {
        return visitedParameterizedWithStack.stream().anyMatch(vpw -> vpw.matches(name));
    }

    /**
     * Scans from the top of the stack down to, and including, the most recent entry with this
     * name; any entry marked with aggregation on the way gives true.
     */
    protected boolean isAggContextInParameterizedWith(String name) {
        int size = visitedParameterizedWithStack.size();

        // E.g. stack [A, B] with B on top and a call to A: B's flag is checked, then A's, then the
        // scan stops, so entries below A are ignored.
        for (int index = size - 1; index >= 0; index--) {
            VisitedParamWith visitedParamWith = visitedParameterizedWithStack.get(index);

            if (visitedParamWith.isAggContext()) {
                return true;
            }

            if (visitedParamWith.matches(name)) {
                break;
            }
        }

        return false;
    }

    /**
     * Pops the entry pushed by the matching enterParameterizedWith.
     */
    protected void exitParameterizedWith() {
        visitedParameterizedWithStack.pop();
    }

    /**
     * One entry per parameterized with body being visited, with a flag telling whether an
     * aggregation variable was created while it was innermost.
     */
    private static class VisitedParamWith {

        private String name;
        private boolean aggContext;

        public VisitedParamWith(String name) {
            super();

            this.name = name;
        }

        /**
         * Names are compared after lower-casing both sides, so "Foo" and "foo" match.
         */
        public boolean matches(String name) {
            return this.name.toLowerCase().equals(name.toLowerCase());
        }

        public void setAggContext() {
            this.aggContext = true;
        }

        public boolean isAggContext() {
            return aggContext;
        }
    }
}
