/*
 * Turns a parsed MQL script or query into a tree of MQL functions, then checks, builds or marks
 * unknown the output schema of that tree. The visit methods walk the parse tree depth first. Each
 * clause enters a function that becomes the parent of everything entered after it until its
 * matching exit, tracked by a stack of ancestors, so a FROM function wraps its index, let/set,
 * where, unnest, join, order-by, offset, limit and collect functions, with the select content
 * innermost. A parallel tree of iteration contexts gives FROM, UNNEST and JOIN functions their
 * stream ids. Sub-queries and parameterized WITH bodies found inside expressions get their own
 * detached main functions.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.MqlAggregationContextEvaluator;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.AbstractMqlNode;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignAllNode;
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
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;

/**
 * Builds MQL function trees for one interpreter context; S is the caller's schema type, converted
 * to MqlSchema through the schema content provider and schema cache held by that context. An
 * instance keeps the function stack, the iteration-context tree and two mode flags between calls,
 * and reset clears only some of them, so one build must finish before the next one starts on the
 * same instance.
 */
public class BaseMqlFunctionBuilder<S> implements MqlFunctionBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(BaseMqlFunctionBuilder.class);

    /**
     * Shared with every function built here through initMqlFunction; it also holds the variables,
     * WITH registrations, parameterized-WITH functions, schema cache and the execution status that
     * build errors are reported to.
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * Ancestors of currentMqlFunction, innermost on top. enterMqlFunction pushes the current
     * function and exitMqlFunction pops it back, so every enter must be paired with exactly one
     * exit or later functions attach to the wrong parent.
     */
    private Stack<AbstractMqlFunction> mqlFunctions = new Stack<>();

    /**
     * Function that the next entered function is attached under; null before the main function is
     * entered and again after it is exited.
     */
    private AbstractMqlFunction currentMqlFunction = null;

    /**
     * Passed to buildFullPaths with the input schema; getInputName throws when it was never set,
     * which only the output schema steps reach.
     */
    private String inputName;

    /**
     * Either set directly or converted from an S schema; buildOutputSchema throws when it is still
     * null and no output schema was provided.
     */
    private MqlSchema inputMqlSchema;

    /**
     * When non-null, build(ScriptNode) checks the function tree against this schema instead of
     * deriving one.
     */
    private MqlSchema outputMqlSchema;

    /**
     * Ancestors of currentIterCtxNode, pushed by enterIterCtx and popped by exitIterCtx.
     */
    private Stack<IterCtxNode> iterCtxNodeStack = new Stack<>();

    /**
     * Context that a new FROM, UNNEST or JOIN context becomes a child of; reset installs a fresh
     * root whose index is -1.
     */
    private IterCtxNode currentIterCtxNode;

    /**
     * True only while parameterized WITH bodies are visited; while set, enterIterCtx creates no
     * contexts, so functions in those bodies get no stream id.
     */
    private boolean parameterizedWithContext;

    /**
     * True only during build(QueryNode); like the flag above it turns off iteration contexts for
     * the whole build.
     */
    private boolean buildFromQuery;

    /**
     * Classifies each SELECT as doing no, partial or full aggregation; the result picks the
     * collect function and the default-result flag of a simple FROM.
     */
    private MqlAggregationContextEvaluator mqlAggregationContextEvaluator;

    public BaseMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
        this.mqlAggregationContextEvaluator = new MqlAggregationContextEvaluator(interpreterContext);
    }

    public MqlFunctionBuilder setInputName(String inputName) {
        this.inputName = inputName;
        return this;
    }

    /**
     * Only the output schema steps call this, so a builder used without a schema step may leave
     * the name unset.
     */
    protected String getInputName() {
        if (inputName == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingInputName"));
        }
        return inputName;
    }

    public MqlFunctionBuilder setInputMqlSchema(MqlSchema inputMqlSchema) {
        this.inputMqlSchema = inputMqlSchema;
        return this;
    }

    public MqlFunctionBuilder setOutputMqlSchema(MqlSchema outputMqlSchema) {
        this.outputMqlSchema = outputMqlSchema;
        return this;
    }

    /**
     * The schema is converted at once, so a later setInputMqlSchema still wins. A null schema
     * changes nothing.
     */
    public BaseMqlFunctionBuilder<S> setInputSchema(S inputSchema) {
        if (inputSchema != null) {
            this.inputMqlSchema = toMqlSchema(inputSchema);
        }
        return this;
    }

    /**
     * Same conversion as setInputSchema; a later setOutputMqlSchema replaces the converted schema,
     * and a null argument keeps the current one.
     */
    public BaseMqlFunctionBuilder<S> setOutputSchema(S outputSchema) {
        if (outputSchema != null) {
            this.outputMqlSchema = toMqlSchema(outputSchema);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    protected MqlSchema toMqlSchema(S schema) {
        return new MqlSchemaBuilder<S>(interpreterContext, (SchemaContentProvider<S>) getSchemaContentProvider(),
                (SchemaCache<S>) interpreterContext.getSchemaCache()).buildMqlSchema(schema);
    }

    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * Read from the context configuration on each call; every function built here receives this
     * builder through initMqlFunction.
     */
    protected MqlDatumBuilder getMqlDatumBuilder() {
        return interpreterContext.getDatumConfig().getMqlDatumBuilder();
    }

    protected SchemaBuilder<?> getSchemaBuilder() {
        return interpreterContext.getSchemaConfig().getSchemaBuilder();
    }

    protected SchemaContentProvider<?> getSchemaContentProvider() {
        return interpreterContext.getSchemaConfig().getSchemaContentProvider();
    }

    /**
     * Clears what a previous build left, including one that failed before its exits ran. The new
     * root context restarts sibling numbering, so stream ids start again from index 0 under -1.
     * buildFromQuery is not touched here; build(QueryNode) clears it in its finally block.
     */
    private void reset() {
        mqlFunctions.clear();
        currentMqlFunction = null;
        iterCtxNodeStack.clear();
        currentIterCtxNode = new IterCtxNode();
    }

    /**
     * Uses two monitor units, one for the function tree and one for the schema step. Returns null
     * when canceled at any of three checks, and otherwise the tree built so far, which stays null
     * when a recorded DSLException came from buildMainFunction. A fatal DSLException is rethrown
     * only if the execution status already holds a fatal level; every other DSLException is
     * recorded through fatal(e). The finally block runs on the early returns too, clearing the DSL
     * content.
     */
    @Override
    public MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 2);
        reset();
        MainFunction mainFunction = null;
        if (monitor.isCanceled()) {
            return null;
        }
        try {
            // Set for the whole build so errors raised while visiting, such as annotation errors
            // in checkAnnotations, can refer to the script text; cleared in the finally block.
            interpreterContext.setDslContent(scriptNode.getDslContent());
            // Done before any visit, ahead of the functions that visitQueryNode builds for the
            // same nodes.
            registerParameterizedWithNodes(scriptNode);
            // An earlier build of the script (done, canceled or failed) left its variables behind
            getInterpreterContext().getCoreVariableManager().clear(true);
            getInterpreterContext().clearScriptVariables();
            // Runs after both clears, so initialization starts from empty variable state.
            getInterpreterContext().getCoreVariableManager().init(scriptNode);

            // Analyze script & build pipeline of MQL functions
            mainFunction = buildMainFunction(scriptNode, monitor.newChild(1));
            if (monitor.isCanceled()) {
                return null;
            }
            // Registered before the schema step, so the context holds the tree even if that step
            // fails.
            getInterpreterContext().registerMainFunction(mainFunction);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Generated MQL function: " + mainFunction);
            }

            // Build or check output schema
            if (monitor.isCanceled()) {
                return null;
            }
            checkOrBuildOutputSchema(mainFunction, monitor.newChild(1));
        } catch (DSLException e) {
            if (e.isFatal()) {
                MqlExecutionStatus executionStatus = interpreterContext.getExecutionStatus();
                if (executionStatus.getHighestSeverityLevel() != SeverityLevel.FATAL) {
                    // Fatal during build should not raise an exception
                    interpreterContext.fatal(e);
                } else {
                    // Propagate
                    throw e;
                }
            } else {
                // No fatal error but for coherency with fatal, publish as "execution error"
                interpreterContext.fatal(e);
            }
        } finally {
            interpreterContext.setDslContent(null);
            monitor.done();
        }
        // Also reached after a recorded DSLException; exceptions of any other type leave the
        // method after the finally block runs.
        return mainFunction;
    }

    /**
     * Builds only the function tree: no DSL content, no parameterized WITH registration, no
     * variable reset and no schema step, hence a single monitor unit. With buildFromQuery set,
     * enterIterCtx returns null throughout, so no FROM, UNNEST or JOIN function gets a stream id.
     * DSLException handling is the same as in build(ScriptNode).
     */
    @Override
    public MqlSingleFunction build(QueryNode queryNode, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 1);
        reset();
        MainFunction mainFunction = null;
        if (monitor.isCanceled()) {
            return null;
        }
        try {
            buildFromQuery = true;
            // Analyze script & build pipeline of MQL functions
            mainFunction = buildMainFunction(queryNode, monitor.newChild(1));
            if (monitor.isCanceled()) {
                return null;
            }
        } catch (DSLException e) {
            if (e.isFatal()) {
                MqlExecutionStatus executionStatus = interpreterContext.getExecutionStatus();
                if (executionStatus.getHighestSeverityLevel() != SeverityLevel.FATAL) {
                    // Fatal during build should not raise an exception
                    interpreterContext.fatal(e);
                } else {
                    // Propagate
                    throw e;
                }
            } else {
                // No fatal error but for coherency with fatal, publish as "execution error"
                interpreterContext.fatal(e);
            }
        } finally {
            // Cleared in finally so a later build(ScriptNode) on this instance gets iteration
            // contexts again, even after an exception.
            buildFromQuery = false;
            monitor.done();
        }
        return mainFunction;
    }

    /**
     * Only the top query of the script is looked at; parameterized WITH nodes of nested queries
     * are not registered here.
     */
    protected void registerParameterizedWithNodes(ScriptNode scriptNode) {
        if (scriptNode.hasQueryNode()) {
            QueryNode queryNode = scriptNode.getQueryNode();
            if (queryNode.hasParameterizedWithNodes()) {
                for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
                    interpreterContext.registerParameterizedWithNode(paramWithNode);
                }
            }
        }
    }

    /**
     * The main function is entered right after reset, with an empty stack, so it becomes the root
     * and the whole query nests under it; the final exit leaves currentMqlFunction null. Root
     * annotations are checked before entering. A script that is neither a query nor a select-all
     * throws MqlFunctionException.
     */
    protected MainFunction buildMainFunction(ScriptNode scriptNode, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildMainFunction"), -1);
        try {
            MainFunction mainFunction = new MainFunction();
            checkAnnotations(mainFunction, scriptNode, AnnotationType.ROOT);
            initEnterMqlFunction(mainFunction);
            if (scriptNode.hasQueryNode()) {
                visitQueryNode(scriptNode.getQueryNode());
            } else if (scriptNode.isSelectAll()) {
                // A select-all script with no query gets one IsoFunction child, entered and exited
                // at once.
                IsoFunction isoFunction = new IsoFunction();
                initEnterMqlFunction(isoFunction);
                exitMqlFunction();
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.emptyScript"));
            }
            exitMqlFunction();
            return mainFunction;
        } finally {
            monitor.done();
        }
    }

    /**
     * Same shape as the script variant, without root annotation checks and without the select-all
     * case.
     */
    protected MainFunction buildMainFunction(QueryNode queryNode, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildMainFunction"), -1);
        try {
            MainFunction mainFunction = new MainFunction();
            initEnterMqlFunction(mainFunction);
            visitQueryNode(queryNode);
            exitMqlFunction();
            return mainFunction;
        } finally {
            monitor.done();
        }
    }

    /**
     * Three outcomes: a provided output schema is checked; otherwise one is built from the input
     * schema; and when building reports the schema as unknown, the tree is marked with unknown
     * schemas instead.
     */
    protected void checkOrBuildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        if (outputMqlSchema != null) {
            checkOutputSchema(mainFunction, monitor);
        } else {
            boolean outputSchemaBuilt = buildOutputSchema(mainFunction, monitor);
            if (!outputSchemaBuilt) {
                setUnknownOutputSchema(mainFunction, monitor);
            }
        }
    }

    protected MqlSchema getInputMqlSchema() {
        return inputMqlSchema;
    }

    /**
     * Both schema steps call this with the input schema and the input name before walking the
     * tree.
     */
    protected void buildFullPaths(MqlSchema schema, String name) {
        MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
        pathBuilder.buildFullPaths(schema, name);
    }

    /**
     * Returns false only when the schema builder throws MqlUnknownSchemaException; a missing input
     * schema throws instead. The custom schema step runs only when the context asks for it and
     * uses the second monitor unit; its failures are ignored, so the built schema is still stored
     * on the main function.
     */
    protected boolean buildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), 2);
        if (inputMqlSchema == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.noInputSchema"));
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Need to build MQL output schema based on provided MQL input schema");
        }
        // The local shadows the field and is read through the protected getter, so a subclass
        // overriding getInputMqlSchema supplies the schema used below.
        MqlSchema inputMqlSchema = getInputMqlSchema();
        buildFullPaths(inputMqlSchema, getInputName());
        MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputMqlSchema);
        MqlSchema outputMqlSchema = null;
        try {
            outputMqlSchema = builder.buildSchema(mainFunction, monitor.newChild(1));
        } catch (MqlUnknownSchemaException e) {
            monitor.done();
            return false;
        }

        if (getInterpreterContext().needCustomSchemaInMqlSchema()) {
            CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder(getInterpreterContext(), getSchemaBuilder(),
                    getSchemaCache());
            try {
                customSchemaBuilder.buildSchema(outputMqlSchema, monitor.newChild(1));
            } catch (Exception e) { // NOSONAR : Do not fail Mql execution when we are not able to import the target schema
            }
        }

        mainFunction.setOutputMqlSchema(outputMqlSchema);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Built MQL output schema:\n" + outputMqlSchema.toString());
        }
        monitor.done();
        return true;
    }

    /**
     * Runs the checker over the whole tree with the provided output schema; of the two declared
     * monitor units only one is handed to the checker.
     */
    protected void checkOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), 2);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Need to check provided MQL output schema");
        }
        MqlSchema inputMqlSchema = getInputMqlSchema();
        buildFullPaths(inputMqlSchema, getInputName());
        MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(), inputMqlSchema, outputMqlSchema);
        checker.checkSchema(mainFunction, monitor.newChild(1));
        monitor.done();
    }

    /**
     * Used when the output schema cannot be derived; the monitor argument is not used.
     */
    protected void setUnknownOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        MqlFunctionUnknownSchemaSetter setter = new MqlFunctionUnknownSchemaSetter(getInterpreterContext());
        setter.apply(mainFunction);
    }

    protected SchemaCache<?> getSchemaCache() {
        return getInterpreterContext().getSchemaCache();
    }

    /**
     * Order matters: parameterized WITH bodies come first, on the root query only, so calls in
     * later expressions find their registered functions; then each WITH or SET enters a function
     * that wraps everything after it; then the select part. The closing exit count is the number
     * of var nodes, which assumes each one is a WITH or SET that entered exactly one function.
     * Example: WITH a, SET b, then a select gives With(a) > Set(b) > select functions, and
     * exitMqlFunction(2) unwinds both.
     */
    protected void visitQueryNode(QueryNode queryNode) {
        int visitedWithSetNodes = 0;
        if (queryNode.isRoot() && queryNode.hasParameterizedWithNodes()) {
            // The flag is cleared in finally, so an exception from one body does not leave
            // iteration contexts disabled.
            try {
                parameterizedWithContext = true;
                for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
                    visitParameterizedWithNode(paramWithNode);
                }
            } finally {
                parameterizedWithContext = false;
            }
        }
        if (queryNode.hasVarNodes()) { // WITH & SET part
            List<AbstractMqlNode> varNodes = queryNode.getVarNodes();
            for (AbstractMqlNode varNode : varNodes) {
                if (varNode instanceof WithNode withNode) {
                    // The WITH function stays entered. Its first child, the ConditionalFunction or
                    // content function built from the WITH content, is registered as the
                    // variable's value.
                    WithFunction withFunc = new WithFunction(withNode.getVariable());
                    initEnterMqlFunction(withFunc);
                    visitConditionalAssignHolder(withNode);
                    interpreterContext.registerWithVariable(withNode.getVariable(), withFunc.getFirstChild());
                } else if (varNode instanceof SetNode setNode) {
                    // A query-level SET uses the single, non-stream set function, which also stays
                    // entered until the final exit below.
                    visitSetNode(setNode, false);
                }
            }
            visitedWithSetNodes = varNodes.size();
        }
        // With several selects, each select's chain is built under one UnionAllFunction; otherwise
        // the single select's chain nests directly under the current function.
        if (queryNode.hasMultipleSelectNodes()) { // UNION ALL
            visitUnionAll(queryNode);
        } else { // SELECT part
            visitSelectNode(queryNode, queryNode.getFirstSelectNode());
        }
        exitMqlFunction(visitedWithSetNodes);
    }

    /**
     * Each body becomes a detached MainFunction flagged with its method name, built while
     * iteration contexts are disabled and registered under that name; call sites later receive
     * copies of it in visitELNodeForExternalNodes.
     */
    protected void visitParameterizedWithNode(ParameterizedWithNode paramWithNode) {
        MainFunction paramWithFunction = new MainFunction();
        paramWithFunction.setParameterizedWith(true, paramWithNode.getMethodName());
        initEnterMqlFunction(paramWithFunction);
        visitConditionalAssignHolder(paramWithNode);
        exitMqlFunction();
        interpreterContext.registerParameterizedWithFunction(paramWithNode.getMethodName(), paramWithFunction);
    }

    /**
     * The functions of every select become children of one UnionAllFunction, in select order;
     * setMapEntries is called once per select with that select's flag.
     */
    protected void visitUnionAll(QueryNode queryNode) {
        UnionAllFunction unionAllFunc = new UnionAllFunction();
        initEnterMqlFunction(unionAllFunc);
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            visitSelectNode(queryNode, selectNode);
            unionAllFunc.setMapEntries(selectNode.isMapEntry());
        }
        exitMqlFunction();
    }

    /**
     * A select with FROM builds the whole iteration chain, with the select content inside its
     * collect function; without FROM the content is built directly under the current function.
     */
    protected void visitSelectNode(QueryNode parentQueryNode, SelectNode selectNode) {
        if (selectNode.getFromNode() != null) { // FROM part
            visitFromNode(parentQueryNode, selectNode, selectNode.getFromNode());
        } else { // Select without FROM
            visitSelectWhat(selectNode);
        }
    }

    /**
     * Three kinds of FROM: multi-iterator, recursive or simple; only a simple FROM takes its
     * select's aggregation context. External nodes of source expressions are visited before the
     * function is created, so sub-queries in them are built first and stay detached. After
     * entering, the index, let/set and where chain nest inside the FROM function, and the exits at
     * the end unwind them in reverse.
     */
    protected void visitFromNode(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        // Null while iteration contexts are disabled; every use below checks for that.
        IterCtxNode fromCtxNode = enterIterCtx();
        IterParam iterParam = fromNode.getIterParam();
        AbstractIterFunction fromFunc = null;
        if (fromNode.isMultiIterNode()) {
            // Multi-iterator function
            if (fromCtxNode != null) {
                // Marking the context makes isStreamIdSupported false for it and for every context
                // nested under it.
                fromCtxNode.setMultiIter(true);
            }
            // Each parameter in the IterParam chain may carry its own source expression, so the
            // whole chain is walked.
            visitELNodesForForExternalNodes(iterParam);
            fromFunc = new MultiFromFunction(iterParam);
        } else if (fromNode.hasRecursionNode()) {
            // Recursive function
            if (fromNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(fromNode.getSourceNode());
            }
            RecursionNode recursionNode = fromNode.getRecursionNode();
            if (fromCtxNode != null) {
                fromCtxNode.setRecursive(true);
            }
            // Built from the iter parameter and the recursion's source hpath; the depth variable,
            // parent variable and recursive-on flag are set only when the recursion node has them.
            fromFunc = new FromRecursiveFunction(iterParam, recursionNode.getSourceHPath());
            if (recursionNode.hasDepthVariable()) {
                ((FromRecursiveFunction) fromFunc).setDepthVariable(recursionNode.getDepthVariable());
            }
            if (recursionNode.hasParentVariable()) {
                ((FromRecursiveFunction) fromFunc).setParentVariable(recursionNode.getParentVariable());
            }
            if (recursionNode.isRecursiveOn()) {
                ((FromRecursiveFunction) fromFunc).setRecursiveOn(true);
            }
        } else {
            // Simple iter
            if (fromNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(fromNode.getSourceNode());
            }
            fromFunc = new FromFunction(iterParam);
            // Only full or partial aggregation sets the default-result flag on the FROM; a NONE
            // context leaves it unset.
            AggregationContext aggregationContext = mqlAggregationContextEvaluator
                    .getAggregationContext(parentSelectNode);
            if (aggregationContext.isFullOrPartial()) {
                fromFunc.setAggCtxWithDefaultResult(aggregationContext.isWithDefaultResult());
            }
        }
        // Entered only after its setup, so everything visited below becomes its descendant.
        initEnterMqlFunction(fromFunc);

        // Handle index variable if provided
        if (fromNode.hasIndexVariableNode()) {
            IndexVariableNode indexVariableNode = fromNode.getIndexVariableNode();
            // The index function wraps the rest of the chain; its start value expression is
            // visited after it is entered.
            IndexFunction indexFunc = new IndexFunction(indexVariableNode);
            initEnterMqlFunction(indexFunc);
            visitIndexVariableNode(indexVariableNode);
        }

        // Handle let & set if provided
        int visitedLetSetNodes = 0;
        if (fromNode.hasVarNodes()) {
            List<AbstractVariableNode> varNodes = fromNode.getVarNodes();
            // With stream set to true each LET or SET yields a stream function that stays entered
            // and wraps what follows, hence the count kept for the exits.
            visitVarNodes(varNodes, true);
            visitedLetSetNodes = varNodes.size();
        }

        // Where
        visitFromWhere(parentQueryNode, parentSelectNode, fromNode);

        if (fromNode.hasIndexVariableNode()) {
            exitMqlFunction();
        }
        // exit let & set node if any & fromNodeFunction
        exitMqlFunction(visitedLetSetNodes + 1);
        // Assign streamID for context node
        if (fromCtxNode != null && fromCtxNode.isStreamIdSupported()) {
            fromFunc.setStreamId(fromCtxNode.getStreamId());
        }
        // Pairs with enterIterCtx above; both test the same flags, which do not change in between.
        exitIterCtx();
    }

    /**
     * Nothing is visited when there is no start value.
     */
    private void visitIndexVariableNode(IndexVariableNode indexVariableNode) {
        if (indexVariableNode.hasStartValue()) {
            visitELNodeForExternalNodes(indexVariableNode.getELNode());
        }

    }

    /**
     * The expression's external nodes are built before the let function, and the variable is
     * registered as immutable with its expression. The let function is left entered; the caller
     * exits it, right away in a block, or after the rest of the chain in an iteration.
     */
    protected void visitLetNode(LetNode letNode, boolean stream) {
        visitELNodeForExternalNodes(letNode.getELNode());
        AbstractLetFunction letFunc = createLetFunction(letNode, stream);
        interpreterContext.registerImmutableVariable(letNode.getVariable(), letNode.getELNode());
        initEnterMqlFunction(letFunc);
    }

    protected void visitVarNode(AbstractVariableNode varNode, boolean stream) {
        if (varNode.isLet()) {
            visitLetNode((LetNode) varNode, stream);
        } else {
            visitSetNode((SetNode) varNode, stream);
        }
    }

    protected void visitVarNodes(List<AbstractVariableNode> varNodes, boolean stream) {
        for (AbstractVariableNode varNode : varNodes) {
            visitVarNode(varNode, stream);
        }
    }

    /**
     * stream selects the per-row variant used in FROM, UNNEST and JOIN chains; blocks and
     * query-level SET pass false.
     */
    protected AbstractLetFunction createLetFunction(LetNode letNode, boolean stream) {
        String variable = letNode.getVariable();
        ELNode exprNode = letNode.getELNode();
        return stream ? new LetStreamFunction(variable, exprNode) : new LetSingleFunction(variable, exprNode);
    }

    /**
     * The value expression is visited first, then, inside createSetFunction, the target hpath with
     * its predicates; the variable is registered as mutable with its SetNode. The set function is
     * left entered for the caller to exit.
     */
    protected void visitSetNode(SetNode setNode, boolean stream) {
        // Visit expression node and init function accordingly
        visitELNodeForExternalNodes(setNode.getELNode());
        AbstractSetFunction setFunc = createSetFunction(setNode, stream);
        interpreterContext.registerMutableVariable(setNode.getVariable(), setNode);
        initEnterMqlFunction(setFunc);
    }

    protected void visitSetNodes(List<SetNode> setNodes, boolean stream) {
        for (SetNode setNode : setNodes) {
            visitSetNode(setNode, stream);
        }
    }

    /**
     * Visits the target hpath of the SetNode and creates a stream or single set function.
     */
    protected AbstractSetFunction createSetFunction(SetNode setNode, boolean stream) {
        String variable = setNode.getVariable();
        HPathNodeWithPredicates hpathNodeWithPredicates = setNode.getHpathNodeWithPredicates();
        visitELNodeForExternalNodes(hpathNodeWithPredicates);
        ELNode exprNode = setNode.getELNode();

        return stream ? new SetStreamFunction(variable, hpathNodeWithPredicates, exprNode)
                : new SetSingleFunction(variable, hpathNodeWithPredicates, exprNode);
    }

    /**
     * Nesting inside a FROM: where, then post-where let/set, then the unnest chain, which ends in
     * join, order-by, offset, limit and collect. Exits run in reverse, post-where functions first,
     * and the where function only if it was entered.
     */
    protected void visitFromWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        WhereNode whereNode = fromNode.getWhereNode();
        if (whereNode != null) {
            visitELNodeForExternalNodes(whereNode.getELNode());
            WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
            initEnterMqlFunction(whereFunc);
        }
        int postWhereCount = 0;
        if (fromNode.hasPostWhereVarNodes()) {
            List<AbstractVariableNode> postWhereVarNodes = fromNode.getPostWhereVarNodes();
            visitVarNodes(postWhereVarNodes, true);
            postWhereCount = postWhereVarNodes.size();
        }
        // Called even when there is no UNNEST; visitUnnest then goes straight on to the join.
        visitUnnest(parentQueryNode, parentSelectNode, fromNode, fromNode.getUnnestNode());
        if (postWhereCount > 0) {
            exitMqlFunction(postWhereCount);
        }
        if (whereNode != null) {
            exitMqlFunction();
        }
    }

    /**
     * Each UNNEST opens a child iteration context and a function of the same three kinds as FROM,
     * without an aggregation flag. Its where step calls back here with the next UNNEST, so UNNEST
     * a then UNNEST b nests b inside a; a null node ends the recursion and visitJoin continues the
     * chain. The join is therefore built once, at the innermost level.
     */
    protected void visitUnnest(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
            UnnestNode unnestNode) {
        int visitedLetSetNodes = 0;
        if (unnestNode != null) {
            IterParam iterParam = unnestNode.getIterParam();
            IterCtxNode unnestCtxNode = enterIterCtx();
            AbstractIterFunction unnestFunc = null;
            if (unnestNode.isMultiIterNode()) {
                // Multi-iterator function
                if (unnestCtxNode != null) {
                    unnestCtxNode.setMultiIter(true);
                }
                visitELNodesForForExternalNodes(iterParam);
                unnestFunc = new MultiUnnestFunction(iterParam);
            } else if (unnestNode.hasRecursionNode()) {
                if (unnestNode.hasExpressionSourceNode()) {
                    visitELNodeForExternalNodes(unnestNode.getSourceNode());
                }
                RecursionNode recursionNode = unnestNode.getRecursionNode();
                if (unnestCtxNode != null) {
                    unnestCtxNode.setRecursive(true);
                }
                unnestFunc = new UnnestRecursiveFunction(iterParam, recursionNode.getSourceHPath());
                if (recursionNode.hasDepthVariable()) {
                    ((UnnestRecursiveFunction) unnestFunc).setDepthVariable(recursionNode.getDepthVariable());
                }
                if (recursionNode.hasParentVariable()) {
                    ((UnnestRecursiveFunction) unnestFunc).setParentVariable(recursionNode.getParentVariable());
                }
                if (recursionNode.isRecursiveOn()) {
                    ((UnnestRecursiveFunction) unnestFunc).setRecursiveOn(true);
                }
            } else {
                if (unnestNode.hasExpressionSourceNode()) {
                    visitELNodeForExternalNodes(unnestNode.getSourceNode());
                }
                unnestFunc = new UnnestFunction(iterParam);
            }

            // Assign streamID for context node
            if (unnestCtxNode != null && unnestCtxNode.isStreamIdSupported()) {
                unnestFunc.setStreamId(unnestCtxNode.getStreamId());
            }

            initEnterMqlFunction(unnestFunc);

            // Handle index variable if provided
            if (unnestNode.hasIndexVariableNode()) {
                IndexVariableNode indexVariableNode = unnestNode.getIndexVariableNode();
                IndexFunction indexFunc = new IndexFunction(indexVariableNode);
                initEnterMqlFunction(indexFunc);
                visitIndexVariableNode(indexVariableNode);
            }
            if (unnestNode.hasVarNodes()) {
                List<AbstractVariableNode> varNodes = unnestNode.getVarNodes();
                visitVarNodes(varNodes, true);
                visitedLetSetNodes = varNodes.size();
            }
            // Continues with where, post-where variables and then the next UNNEST or the join, all
            // nested inside this unnest function.
            visitUnnestWhere(parentQueryNode, parentSelectNode, fromNode, unnestNode);
        } else {
            visitJoin(parentQueryNode, parentSelectNode, fromNode);
        }
        // The iteration context is popped before the functions exit; the two stacks are
        // independent, so this order does not change the function tree.
        if (unnestNode != null) {
            exitIterCtx();
            if (unnestNode.hasIndexVariableNode()) {
                exitMqlFunction();
            }
            // exit let & set node if any & unnestFunction
            exitMqlFunction(visitedLetSetNodes + 1);
        }
    }

    /**
     * Same shape as visitFromWhere, except that it continues with the UNNEST nested in this one.
     */
    protected void visitUnnestWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
            UnnestNode unnestNode) {
        WhereNode whereNode = unnestNode.getWhereNode();
        if (whereNode != null) {
            visitELNodeForExternalNodes(whereNode.getELNode());
            WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
            initEnterMqlFunction(whereFunc);
        }
        int postWhereCount = 0;
        if (unnestNode.hasPostWhereVarNodes()) {
            List<AbstractVariableNode> postWhereVarNodes = unnestNode.getPostWhereVarNodes();
            visitVarNodes(postWhereVarNodes, true);
            postWhereCount = postWhereVarNodes.size();
        }
        visitUnnest(parentQueryNode, parentSelectNode, fromNode, unnestNode.getUnnestNode());
        if (postWhereCount > 0) {
            exitMqlFunction(postWhereCount);
        }
        if (whereNode != null) {
            exitMqlFunction();
        }
    }

    /**
     * Left outer or inner join, both built from the iter parameter and the join condition. The
     * function is only initialized here so the caller can set its stream id and index variable
     * before entering it.
     */
    protected AbstractJoinFunction createJoinFunction(JoinNode joinNode) {
        AbstractJoinFunction joinFunc = null;
        if (joinNode.isLeftOuter()) {
            joinFunc = new LeftOuterJoinFunction(joinNode.getIterParam(), joinNode.getJoinConditionNode().getELNode());
        } else {
            joinFunc = new InnerJoinFunction(joinNode.getIterParam(), joinNode.getJoinConditionNode().getELNode());
        }
        initMqlFunction(joinFunc);
        return joinFunc;
    }

    /**
     * Without a join node this only continues to visitOrderBy. With one, the join function wraps
     * its let/set, where and post-where functions, and order-by, offset, limit and collect nest
     * inside them; exits run in reverse. A join index variable is stored on the join function
     * instead of becoming a separate IndexFunction.
     */
    protected void visitJoin(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        int visitedLetSetNodes = 0;
        int postWhereLetSetNodes = 0;
        if (fromNode.hasJoinNode()) {
            IterCtxNode joinCtxNode = enterIterCtx();
            JoinNode joinNode = fromNode.getJoinNode();
            if (joinNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(joinNode.getSourceNode());
            }
            visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());
            AbstractJoinFunction joinFunc = createJoinFunction(joinNode);

            // Assign streamID for context node
            if (joinCtxNode != null && joinCtxNode.isStreamIdSupported()) {
                joinFunc.setStreamId(joinCtxNode.getStreamId());
            }

            if (joinNode.hasIndexVariableNode()) {
                joinFunc.setIndexVariableNode(joinNode.getIndexVariableNode());
            }
            enterMqlFunction(joinFunc);
            if (joinNode.hasVarNodes()) {
                List<AbstractVariableNode> varNodes = joinNode.getVarNodes();
                visitVarNodes(varNodes, true);
                visitedLetSetNodes = varNodes.size();
            }
            WhereNode whereNode = joinNode.getWhereNode();
            if (whereNode != null) {
                visitELNodeForExternalNodes(whereNode.getELNode());
                WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
                initEnterMqlFunction(whereFunc);
            }
            if (joinNode.hasPostWhereVarNodes()) {
                List<AbstractVariableNode> postWhereVarNodes = joinNode.getPostWhereVarNodes();
                visitVarNodes(postWhereVarNodes, true);
                postWhereLetSetNodes = postWhereVarNodes.size();
            }
        }
        // Runs with or without a join so the chain always reaches collection.
        visitOrderBy(parentQueryNode, parentSelectNode, fromNode);
        if (fromNode.hasJoinNode()) {
            exitIterCtx();
            if (postWhereLetSetNodes > 0) { // POST WHERE
                exitMqlFunction(postWhereLetSetNodes);
            }
            if (fromNode.getJoinNode().getWhereNode() != null) {
                exitMqlFunction();
            }
            // The join's let/set functions plus the join function itself.
            exitMqlFunction(visitedLetSetNodes + 1);
        }
    }

    /**
     * Ordering runs in the stream only without GROUP BY and only on expressions that are not
     * output hpaths; output-hpath orderings are attached to the collect function instead. Example:
     * ORDER BY on an input expression enters an OrderByFunction here, while ORDER BY on an output
     * path enters nothing and collect adds it. Offset, limit and collect nest inside whatever was
     * entered.
     */
    protected void visitOrderBy(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        boolean orderbyFuncCreated = false;
        if (parentSelectNode.hasOrderByNodes() && !fromNode.hasGroupByNode()) {
            if (parentSelectNode.hasSingleOrderByNode()) {
                OrderByNode orderByNode = parentSelectNode.getSingleOrderByNode();
                ELNode orderByExpr = orderByNode.getELNode();
                if (!MqlUtils.isOutputHPath(orderByExpr)) { // Do not use OrderByFunction for output path
                    visitELNodeForExternalNodes(orderByNode.getELNode());
                    OrderByFunction orderByFunc = new OrderByFunction(orderByNode.getELNode(), orderByNode.isReversed());
                    initEnterMqlFunction(orderByFunc);
                    orderbyFuncCreated = true;
                }
            } else if (parentSelectNode.hasOrderByNodes()) {
                LinkedList<OrderByNode> orderByNodes = parentSelectNode.getOrderByNodes();
                // Mixed output and non-output orderings throw inside isMultiOutputPath; when none
                // is an output path, one MultiOrderByFunction takes every ordering node.
                if (!isMultiOutputPath(orderByNodes)) {
                    for (OrderByNode orderByNode : orderByNodes) {
                        visitELNodeForExternalNodes(orderByNode.getELNode());
                    }
                    MultiOrderByFunction multiOrderByFunc = new MultiOrderByFunction();
                    multiOrderByFunc.setOrderByNodes(orderByNodes);
                    initEnterMqlFunction(multiOrderByFunc);
                    orderbyFuncCreated = true;
                }
            }
        }
        visitOffset(parentQueryNode, parentSelectNode, fromNode);
        if (orderbyFuncCreated) {
            exitMqlFunction();
        }
    }

    /**
     * Returns false when no ordering uses an output hpath, true when all do, and throws otherwise.
     * Example: two orderings of which one is an output path give count 1 and size 2, so
     * MqlFunctionException. An empty list gives count 0 and false.
     */
    protected boolean isMultiOutputPath(List<OrderByNode> orderByNodes) {
        int size = orderByNodes.size();
        int count = 0;
        for (OrderByNode orderByNode : orderByNodes) {
            if (MqlUtils.isOutputHPath(orderByNode.getELNode())) { // Do not use OrderByFunction for output path
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        if (count == size) {
            return true;
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidMultiOrderByOutputHPath"));
    }

    /**
     * OFFSET and LIMIT are stream functions unless a GROUP BY or an ORDER BY on output paths has
     * the collect function apply them, after sorting.
     */
    protected boolean isSlicedInStream(SelectNode selectNode, FromNode fromNode) {
        // Example: with GROUP BY this is false and handleOutputModifiersOnGroupCollectFunction
        // hands OFFSET and LIMIT to the group function; with only input-expression orderings it is
        // true and they become stream functions.
        return !fromNode.hasGroupByNode()
                && !(selectNode.hasOrderByNodes() && isMultiOutputPath(selectNode.getOrderByNodes()));
    }

    /**
     * The same condition is tested again after visitLimit so the offset function is exited only if
     * it was entered.
     */
    protected void visitOffset(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (parentSelectNode.hasOffsetNode() && isSlicedInStream(parentSelectNode, fromNode)) {
            OffsetNode offsetNode = parentSelectNode.getOffsetNode();
            visitELNodeForExternalNodes(offsetNode.getELNode());
            OffsetFunction offsetFunc = new OffsetFunction(offsetNode.getELNode());
            initMqlFunction(offsetFunc);
            enterMqlFunction(offsetFunc);
        }
        visitLimit(parentQueryNode, parentSelectNode, fromNode);
        if (parentSelectNode.hasOffsetNode() && isSlicedInStream(parentSelectNode, fromNode)) {
            exitMqlFunction();
        }
    }

    /**
     * When both are in the stream the limit function nests inside the offset function, and collect
     * always comes innermost. The second test of the condition keeps the exit paired with the
     * enter.
     */
    protected void visitLimit(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (parentSelectNode.hasLimitNode() && isSlicedInStream(parentSelectNode, fromNode)) {
            LimitNode limitNode = parentSelectNode.getLimitNode();
            visitELNodeForExternalNodes(limitNode.getELNode());
            LimitFunction limitFunc = new LimitFunction(limitNode.getELNode());
            initEnterMqlFunction(limitFunc);
        }
        collect(parentQueryNode, parentSelectNode, fromNode);
        if (parentSelectNode.hasLimitNode() && isSlicedInStream(parentSelectNode, fromNode)) {
            exitMqlFunction();
        }
    }

    /**
     * Without GROUP BY the aggregation context picks the collect function: NONE gives
     * MapAndCollectFunction, PARTIAL gives PartialAggregationCollectFunction and FULL gives
     * FullAggregationCollectFunction. Output-hpath orderings, and then OFFSET and LIMIT, are
     * attached to it as expressions rather than stream functions, and the select content is built
     * as its children.
     */
    protected void collect(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (fromNode.hasGroupByNode()) {
            visitGroupBy(parentQueryNode, parentSelectNode, fromNode.getGroupByNode());
        } else {
            AggregationContext aggregationContext = mqlAggregationContextEvaluator.getAggregationContext(parentSelectNode);
            AbstractCollectFunction collectFunc = null;
            switch (aggregationContext.getType()) {
                case NONE:
                    collectFunc = new MapAndCollectFunction();
                    break;
                case PARTIAL:
                    collectFunc = new PartialAggregationCollectFunction();
                    break;
                case FULL:
                    collectFunc = new FullAggregationCollectFunction();
                    break;
                default:
                    break;
            }

            initMqlFunction(collectFunc);
            collectFunc.setMapEntries(parentSelectNode.isMapEntry());
            // Takes exactly the orderings that visitOrderBy skipped, so each ordering is applied
            // in one place only.
            if (parentSelectNode.hasSingleOrderByNode()) {
                OrderByNode orderByNode = parentSelectNode.getSingleOrderByNode();
                ELNode orderByExpr = orderByNode.getELNode();
                if (MqlUtils.isOutputHPath(orderByExpr)) { // Do not use OrderByFunction for output path
                    collectFunc.addOrderBy(orderByNode);
                }
            } else if (parentSelectNode.hasOrderByNodes()) {
                LinkedList<OrderByNode> orderByNodes = parentSelectNode.getOrderByNodes();
                if (isMultiOutputPath(orderByNodes)) {
                    collectFunc.setOrderByNodes(orderByNodes);
                }
            }
            // OFFSET and LIMIT then slice the sorted rows, see isSlicedInStream.
            if (collectFunc.hasOrderByNodes() && parentSelectNode.hasOffsetNode()) {
                visitELNodeForExternalNodes(parentSelectNode.getOffsetNode().getELNode());
                collectFunc.setOffsetExprNode(parentSelectNode.getOffsetNode().getELNode());
            }
            if (collectFunc.hasOrderByNodes() && parentSelectNode.hasLimitNode()) {
                visitELNodeForExternalNodes(parentSelectNode.getLimitNode().getELNode());
                collectFunc.setLimitExprNode(parentSelectNode.getLimitNode().getELNode());
            }
            // Entered only after its setup, so the select content becomes its children.
            enterMqlFunction(collectFunc);
            visitSelectWhat(parentSelectNode);
            exitMqlFunction();
        }
    }

    /**
     * External nodes of the keys, the group let/set expressions and HAVING are built before the
     * group function exists. GROUP AS leads to a GroupByGroupAsCollectFunction built with that
     * name; otherwise visitSimpleGroupBy is used.
     */
    protected void visitGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
        for (GroupByKeyNode groupByKey : groupByKeys) {
            visitELNodeForExternalNodes(groupByKey.getELNode());
        }
        if (groupByNode.hasVarNodes()) {
            for (AbstractVariableNode varNode : groupByNode.getVarNodes()) {
                visitELNodeForExternalNodes(varNode.getELNode());
            }
        }
        if (groupByNode.hasHavingNode()) {
            visitELNodeForExternalNodes(groupByNode.getHavingNode().getELNode());
        }
        if (groupByNode.hasGroupAs()) {
            visitGroupByGroupAs(parentQueryNode, parentSelectNode, groupByNode);
        } else {
            visitSimpleGroupBy(parentQueryNode, parentSelectNode, groupByNode);
        }
    }

    /**
     * HAVING and the group let/set are stored on the group function as expressions rather than
     * entered as functions, so no exits are needed. Each variable is still registered, as mutable
     * for SET and immutable for LET. Their external nodes were already built in visitGroupBy.
     */
    protected void visitHavingLetSet(GroupByNode groupByNode, AbstractGroupByCollectFunction function) {
        if (groupByNode.hasHavingNode()) {
            HavingNode havingNode = groupByNode.getHavingNode();
            function.setHavingExprNode(havingNode.getELNode());
        }
        if (groupByNode.hasVarNodes()) {
            List<AbstractVariableNode> varNodes = groupByNode.getVarNodes();
            for (AbstractVariableNode varNode : varNodes) {
                function.addVarExpr(varNode.getVariable(), varNode.getELNode(), varNode.isSet());

                // Register the variable as mutable (set) or immutable (let)
                if (varNode.isSet()) {
                    interpreterContext.registerMutableVariable(varNode.getVariable(), (SetNode)varNode);
                } else {
                    interpreterContext.registerImmutableVariable(varNode.getVariable(), varNode.getELNode());
                }
            }
        }
    }

    /**
     * The select content is built directly under the group function, with no nested aggregation
     * function.
     */
    protected void visitGroupByGroupAs(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        GroupByGroupAsCollectFunction groupByGroupAsCollectFunc = new GroupByGroupAsCollectFunction(groupByNode.getGroupAs());
        groupByGroupAsCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
        initMqlFunction(groupByGroupAsCollectFunc);
        visitHavingLetSet(groupByNode, groupByGroupAsCollectFunc);
        handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByGroupAsCollectFunc);
        enterMqlFunction(groupByGroupAsCollectFunc);
        visitSelectWhat(parentSelectNode);
        exitMqlFunction();
    }

    protected void visitSimpleGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        // Build and init function
        GroupByCollectFunction groupByCollectFunc = new GroupByCollectFunction();
        groupByCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
        initMqlFunction(groupByCollectFunc);

        // Handle having, groups and aggregations definitions
        visitHavingLetSet(groupByNode, groupByCollectFunc);
        handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByCollectFunc);

        // Enter group collect function and nested MQL function which handles aggregation result collection
        enterMqlFunction(groupByCollectFunc);
        FullAggregationCollectFunction fullAggFunc = new FullAggregationCollectFunction();
        initEnterMqlFunction(fullAggFunc); // NOSONAR (part of a "idom")

        // Handle select what (on the stack we have groupByCollectFunc > fullAggFunc > selectNode)
        visitSelectWhat(parentSelectNode);
        // One exit for the full aggregation function and one for the group function.
        exitMqlFunction(2);
    }

    /**
     * Unlike the stream path, every ordering, OFFSET and LIMIT goes to the group function whatever
     * paths they use, because visitOrderBy and isSlicedInStream leave them out when GROUP BY
     * exists.
     */
    protected void handleOutputModifiersOnGroupCollectFunction(QueryNode parentQueryNode, SelectNode parentSelectNode,
            AbstractGroupByCollectFunction groupByCollectFunc) {
        if (parentSelectNode.hasOrderByNodes()) {
            for (OrderByNode orderByNode : parentSelectNode.getOrderByNodes()) {
                visitELNodeForExternalNodes(orderByNode.getELNode());
            }
            groupByCollectFunc.setOrderByNodes(parentSelectNode.getOrderByNodes());
        }
        if (parentSelectNode.hasOffsetNode()) {
            OffsetNode offsetNode = parentSelectNode.getOffsetNode();
            visitELNodeForExternalNodes(offsetNode.getELNode());
            groupByCollectFunc.setOffsetExprNode(offsetNode.getELNode());
        }
        if (parentSelectNode.hasLimitNode()) {
            LimitNode limitNode = parentSelectNode.getLimitNode();
            visitELNodeForExternalNodes(limitNode.getELNode());
            groupByCollectFunc.setLimitExprNode(limitNode.getELNode());
        }
        groupByCollectFunc.setMapEntries(parentSelectNode.isMapEntry());
    }

    protected void visitSelectWhat(SelectNode selectNode) {
        visitConditionalAssignHolder(selectNode);
    }

    /**
     * One subtree per item, in index order, each under the ArrayFunction built with the node's
     * merge type.
     */
    protected void visitArrayNode(ArrayNode arrayNode) {
        ArrayFunction arrayFunc = new ArrayFunction(arrayNode.getMergeType());
        initEnterMqlFunction(arrayFunc);
        for (int i = 0; i < arrayNode.getSize(); i++) {
            ArrayItemNode itemNode = arrayNode.getItemNode(i);
            visitConditionalAssignHolder(itemNode);
        }
        exitMqlFunction();
    }

    /**
     * Assign, let and set members become children of the record function in block order. Let and
     * set use the single variants and are exited at once, so they do not wrap later members. An
     * assign-all member only sets a flag and adds no child; other node kinds add nothing.
     */
    protected void visitBlockNode(BlockNode blockNode) {
        RecordFunction recordFunc = new RecordFunction();
        recordFunc.setRange(blockNode.getRange());
        initEnterMqlFunction(recordFunc);
        List<MqlNode> mqlNodes = blockNode.getMqlNodes();
        for (MqlNode mqlNode : mqlNodes) {
            if (mqlNode instanceof AssignAllNode) {
                recordFunc.setAssignAll(true);
            } else if (mqlNode instanceof AssignNode) {
                visitAssignNode((AssignNode) mqlNode);
            } else if (mqlNode instanceof LetNode) {
                visitLetNode((LetNode) mqlNode, false);
                exitMqlFunction();
            } else if (mqlNode instanceof SetNode) {
                visitSetNode((SetNode) mqlNode, false);
                exitMqlFunction();
            }
        }
        exitMqlFunction();
    }

    /**
     * Annotations are checked as BLOCK_ASSIGN before the function is entered; the assigned value
     * becomes the child of the assign function.
     */
    protected void visitAssignNode(AssignNode assignNode) {
        AssignFunction assignFunc = new AssignFunction(assignNode.getTargetFieldName());
        checkAnnotations(assignFunc, assignNode, AnnotationType.BLOCK_ASSIGN);
        assignFunc.setRange(assignNode.getRange());
        assignFunc.setTargetFieldRange(assignNode.getTargetFieldRange());
        initEnterMqlFunction(assignFunc);
        visitAssignWhat(assignNode);
        exitMqlFunction();
    }

    protected void visitAssignWhat(AssignNode assignNode) {
        visitConditionalAssignHolder(assignNode);
    }

    /**
     * With conditions, a ConditionalFunction collects them in order and its children are the
     * matching content subtrees, followed by the default content if present. Example: conditions
     * c1 and c2 with a default d give conditions [c1, c2] and children [content of c1, content of
     * c2, content of d]. Without conditions the content attaches straight to the current function.
     */
    protected void visitConditionalAssignHolder(ConditionalAssignHolder conditionalAssignHolder) {
        ConditionalFunction conditionalFunc = null;
        if (conditionalAssignHolder.hasConditionalAssignContentNodes()) {
            conditionalFunc = new ConditionalFunction();
            initEnterMqlFunction(conditionalFunc);
            visitConditionalAssignContentNodes(conditionalAssignHolder.getConditionalAssignContentNodes(), conditionalFunc,
                    conditionalAssignHolder);
        }
        if (conditionalAssignHolder.hasAssignContentNode()) {
            visitAssignContentNode(conditionalAssignHolder.getAssignContentNode(), conditionalAssignHolder);
        }
        if (conditionalFunc != null) {
            exitMqlFunction();
        }
    }

    /**
     * Each condition's external nodes are built before it is added, and its content is visited
     * right after, so conditions and children stay aligned by position.
     */
    public void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> nodes,
            ConditionalFunction conditionalFunc, ConditionalAssignHolder conditionalAssignHolder) {
        for (ConditionalAssignContentNode node : nodes) {
            ELNode conditionNode = node.getConditionNode();
            visitELNodeForExternalNodes(conditionNode);
            conditionalFunc.addConditionNode(conditionNode);
            visitAssignContentNode(node, conditionalAssignHolder);
        }
    }

    /**
     * Exactly one content kind is used, checked in this order. A sub-query here is visited inline,
     * with no MainFunction of its own, so its functions nest under the current function. Content
     * of no known kind throws, with one message for assignments and another for everything else.
     */
    protected void visitAssignContentNode(AssignContentNode assignContentNode,
            ConditionalAssignHolder conditionalAssignHolder) {
        if (assignContentNode.hasExpressionNode()) {
            visitExpressionNode(assignContentNode.getExpressionNode());
        } else if (assignContentNode.hasBlockNode()) {
            visitBlockNode(assignContentNode.getBlockNode());
        } else if (assignContentNode.hasArrayNode()) {
            visitArrayNode(assignContentNode.getArrayNode());
        } else if (assignContentNode.hasSubQueryNode()) {
            visitQueryNode(assignContentNode.getSubQueryNode());
        } else if (assignContentNode.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignContentNode(assignContentNode.getMultiCondAssignContentNode(),
                    conditionalAssignHolder);
        } else {
            if (conditionalAssignHolder instanceof AssignNode) {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidAssign"));
            }
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSelectWhat"));
        }
    }

    /**
     * Same shape as visitConditionalAssignHolder, which lets condition lists nest inside a content
     * node.
     */
    private void visitMultiConditionAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode,
            ConditionalAssignHolder conditionalAssignHolder) {
        ConditionalFunction conditionalFunc = null;
        if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            conditionalFunc = new ConditionalFunction();
            initEnterMqlFunction(conditionalFunc);
            visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes(),
                    conditionalFunc, conditionalAssignHolder);
        }
        if (multiCondAssignContentNode.hasAssignContentNode()) {
            visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode(), conditionalAssignHolder);
        }
        if (conditionalFunc != null) {
            exitMqlFunction();
        }
    }

    /**
     * Leaf function: sub-queries in the expression are built first, then the evaluation function
     * is added as a child and exited at once, so it never becomes the parent of anything. Its
     * range is the expression's first valid range.
     */
    protected void visitExpressionNode(ExpressionNode expressionNode) {
        ELNode exprNode = expressionNode.getELNode();
        visitELNodeForExternalNodes(exprNode);
        ExpressionEvalFunction exprEvalFunc = new ExpressionEvalFunction(exprNode);
        exprEvalFunc.setRange(exprNode.getFirstValidRange());
        initMqlFunction(exprEvalFunc);
        enterExitMqlFunction(exprEvalFunc);
    }

    /**
     * A MainFunction is never linked as a child, which keeps sub-query and parameterized WITH
     * roots detached, but the current function is still pushed so the next exit returns to it.
     * With no current function nothing is pushed, so the root main function starts on an empty
     * stack.
     */
    protected void enterMqlFunction(AbstractMqlFunction func) {
        if (currentMqlFunction != null) {
            if (!(func instanceof MainFunction)) {
                currentMqlFunction.addChild(func);
                func.setParent(currentMqlFunction);
            }
            mqlFunctions.push(currentMqlFunction);
        }
        currentMqlFunction = func;
    }

    /**
     * A count of 0 does nothing; callers pass the number of functions a clause entered, such as
     * the size of a let/set list.
     */
    protected void exitMqlFunction(int count) {
        for (int i = 0; i < count; i++) {
            exitMqlFunction();
        }
    }

    /**
     * An empty stack means the root was exited, which leaves no current function; further exits
     * keep it null.
     */
    protected void exitMqlFunction() {
        if (!mqlFunctions.isEmpty()) {
            currentMqlFunction = mqlFunctions.pop();
        } else {
            currentMqlFunction = null;
        }
    }

    /**
     * Adds func as a child of the current function without leaving it current, for leaf functions.
     */
    protected void enterExitMqlFunction(AbstractMqlFunction func) {
        enterMqlFunction(func);
        exitMqlFunction();
    }

    /**
     * Every function gets the context and the datum builder before it is entered; callers that set
     * fields in between call this and enterMqlFunction separately.
     */
    protected void initMqlFunction(AbstractMqlFunction func) {
        func.setContext(getInterpreterContext());
        func.setOutputDatumBuilder(getMqlDatumBuilder());
    }

    protected void initEnterMqlFunction(AbstractMqlFunction func) {
        initMqlFunction(func);
        enterMqlFunction(func);
    }

    /**
     * Follows the linked parameters through next() until null, skipping those without a source
     * expression.
     */
    protected void visitELNodesForForExternalNodes(IterParam iterParam) {
        IterParam param = iterParam;
        while (param != null) {
            if (param.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(param.getSourceNode());
            }
            param = param.next();
        }
    }

    /**
     * Builds what the external nodes of an expression need before the owning function exists: each
     * sub-query gets its own detached MainFunction stored on its node, and each parameterized WITH
     * call gets a copy of the registered body. A node for which hasTags reports the listed tags is
     * skipped without a visit. The ALL policy visits every branch of conditional expressions.
     */
    protected void visitELNodeForExternalNodes(final ELNode node) {
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    QueryNode subQueryNode = subQueryELNode.getQueryNode();
                    MainFunction subQueryMainFunction = new MainFunction();
                    subQueryMainFunction.setHolderNode(subQueryELNode);
                    subQueryMainFunction.setSubQuery(true);
                    // Entering a MainFunction does not link it to the current function but does
                    // push it, so the single exit below puts the stack back as it was.
                    BaseMqlFunctionBuilder.this.initEnterMqlFunction(subQueryMainFunction);
                    BaseMqlFunctionBuilder.this.visitQueryNode(subQueryNode);
                    BaseMqlFunctionBuilder.this.exitMqlFunction();
                    subQueryELNode.setFunction(subQueryMainFunction);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Predicates are visited with this same visitor so sub-queries and calls
                    // inside them are built too.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    // Throws before the lookup when argument and parameter counts differ.
                    BaseMqlFunctionBuilder.this.checkParameterizedCall(paramWithCallNode);
                    String name = paramWithCallNode.getName();
                    MainFunction function = BaseMqlFunctionBuilder.this.interpreterContext.getParameterizedWithFunction(name);
                    // A name with no registered function gives null and the call is left without
                    // one. Otherwise each call site gets the result of copy(), with the call node
                    // as its holder, rather than the registered instance.
                    if (function != null) {
                        MainFunction func = function.copy();
                        paramWithCallNode.setFunction(func);
                        func.setHolderNode(paramWithCallNode);
                    }
                }
                // The arguments of a parameterized-WITH call are its children, visited here.
                return super.visitExternal(externalNode);
            }

        };
        node.accept(subQueryVisitor);
    }

    /**
     * A missing parameter list counts as zero. Example: a body declared with parameters a and b,
     * called with one argument, compares 2 with 1 and throws MqlFunctionException naming the body.
     */
    protected void checkParameterizedCall(MqlParameterizedWithCallNode paramWithCallNode) {
        String name = paramWithCallNode.getName();
        String[] parameters = interpreterContext.getParameterizedWithParameters(name);
        int paramSize = parameters != null ? parameters.length : 0;
        ELNode[] parameterNodes = paramWithCallNode.getParameterNodes();
        int paramNodeSize = parameterNodes.length;
        if (paramSize != paramNodeSize) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidParameterizedWithCallSize", name));
        }
    }

    /**
     * The new context's index is the number of children the current one already has, so sibling
     * contexts are numbered 0, 1, 2 in visit order. Example: the first context entered under the
     * root gets 0 and the next one at that level gets 1, while an UNNEST inside the first gets 0
     * under it. Returns null, changing nothing, while either flag is set.
     */
    private IterCtxNode enterIterCtx() {
        if (!parameterizedWithContext && !buildFromQuery) {
            int size = currentIterCtxNode.getChildrenSize();
            iterCtxNodeStack.push(currentIterCtxNode);
            IterCtxNode iterCtxNode = new IterCtxNode(size);
            currentIterCtxNode.addChild(iterCtxNode);
            iterCtxNode.setParent(currentIterCtxNode);
            currentIterCtxNode = iterCtxNode;
            return iterCtxNode;
        }
        return null;
    }

    /**
     * Pops only under the same flags as enterIterCtx, so the stack stays balanced while contexts
     * are disabled.
     */
    private void exitIterCtx() {
        if (!parameterizedWithContext && !buildFromQuery) {
            currentIterCtxNode = iterCtxNodeStack.pop();
        }
    }

    /**
     * Each annotation is looked up by name in the context. One not allowed for this node type is
     * reported through fatal, with its range in the DSL content; each annotation that gets past
     * the check is added to the function.
     */
    protected void checkAnnotations(AbstractMqlFunction function, MqlNode node, AnnotationType type) {
        if (node.hasAnnotations()) {
            List<MqlAnnotationNode> annotationNodes = node.getAnnotations();
            for (MqlAnnotationNode annotationNode : annotationNodes) {
                String annotationName = annotationNode.getName();
                DsqlAnnotationDef dsqlAnnotationDef = getInterpreterContext().getAnnotationDef(annotationName);
                if (!dsqlAnnotationDef.isOfType(type)) {
                    DsqlAnnotationException e = new DsqlAnnotationException(
                            Messages.getMessage("DsqlAnnotation.invalidAnnotationType", annotationName),
                            getInterpreterContext().getDslContent(), annotationNode.getRange());
                    getInterpreterContext().fatal(e);
                }
                function.addAnnotationNode(annotationNode);
            }
        }
    }

    /**
     * Tree of iteration contexts parallel to the nesting of FROM, UNNEST and JOIN; each node
     * builds its StreamId from its sibling index and its parent's id, unless it or an ancestor is
     * recursive or multi-iterator.
     */
    private static class IterCtxNode {

        /**
         * -1 for the root created by reset; otherwise the node's position among its parent's
         * children.
         */
        private int index = -1;

        private IterCtxNode parent;

        /**
         * Created by the first addChild; getChildrenSize reports 0 until then.
         */
        private List<IterCtxNode> children;

        /**
         * Cached after the first getStreamId, which also builds and caches the ids of all
         * ancestors through buildStreamId.
         */
        private StreamId streamId;

        private boolean recursive;

        private boolean multiIter;

        public IterCtxNode() {
            super();
        }

        public IterCtxNode(int index) {
            super();
            this.index = index;
        }

        public void setParent(IterCtxNode parent) {
            this.parent = parent;
        }

        public int getChildrenSize() {
            return children != null ? children.size() : 0;
        }

        public void addChild(IterCtxNode node) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(node);
        }

        public StreamId getStreamId() {
            if (streamId == null) {
                streamId = buildStreamId();
            }
            return streamId;
        }

        private StreamId buildStreamId() {
            // Example: a context with index 1 whose parent is the root is built from 1 and the
            // root's id, which itself is built from -1 alone.
            return parent != null ? new StreamId(index, parent.getStreamId()) : new StreamId(index);
        }

        public void setRecursive(boolean recursive) {
            this.recursive = recursive;
        }

        public void setMultiIter(boolean multiIter) {
            this.multiIter = multiIter;
        }

        /**
         * Checks this node and then each ancestor; an UNNEST inside a recursive FROM passes its
         * own check, but its parent fails, so it gets no stream id.
         */
        public boolean isStreamIdSupported() {
            return !recursive && !multiIter && (parent != null ? parent.isStreamIdSupported() : true);
        }

    }

}
