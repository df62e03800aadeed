/*
 * Infers the output schema of a tree of MQL function nodes, storing each node's result with
 * setOutputMqlSchema and returning it to the parent visit. Two pieces of mutable state are
 * threaded through the walk: an InternalMqlSchemaBuilder that accumulates record, field and array
 * structure, and an InputSchemaContext describing the schema that expressions see at the current
 * point. Visits of independent parts (conditional branches, array items, union-all parts,
 * sub-queries, parameterized calls) swap in a fresh builder and then restore the saved builder and
 * context. Expressions are checked against the current context through visitELNode, and external
 * nodes inside them are walked by re-entering this visitor. Results of alternative parts are
 * combined with a tolerant merge strategy, and parameterized call results are registered in the
 * interpreter's schema registry.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.InputRootSchemaContext;

/**
 * visit MqlFunction to build/change MqlSchema on it.
 * and also add variable/parameterized with mql schema on context.
 */
public class MqlFunctionSchemaBuilder extends AbstractMqlFunctionVisitor<MqlSchema> {

    /**
     * Builder currently receiving structure. Nested visits replace it with a new instance and put
     * the saved one back before adding their own combined result, so the enclosing record or array
     * only sees that result.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;
    /**
     * Merge helper shared by merge() and visitConditional to combine schemas coming from
     * alternative parts of the query.
     */
    private MqlSchemaMergeStrategy mergeStrategy;
    /**
     * Context for the expression being visited. Entering a from, unnest, join, group-by or
     * parameterized call replaces it with a nested context and nothing here pops it, so loops over
     * sibling functions save it first and reset it after each sibling to keep one sibling's
     * context from leaking into the next.
     */
    private InputSchemaContext inputSchemaContext;
    /**
     * Record names already handed out by getUniqueParamWithRecordName; created on first use and
     * kept for the life of this builder, so names stay unique across every record it visits.
     */
    private Set<String> paramWithRecordNames;

    /**
     * Root constructor: wraps the raw input schema in a new InputRootSchemaContext and creates its
     * own builder and merge helper.
     */
    public MqlFunctionSchemaBuilder(MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema) {
        super(interpreterContext);
        mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        inputSchemaContext = new InputRootSchemaContext(interpreterContext, inputMqlSchema);
    }

    /**
     * Variant that takes an input context that has already been built instead of wrapping a raw
     * schema.
     */
    public MqlFunctionSchemaBuilder(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext) {
        super(interpreterContext);
        mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = inputSchemaContext;
    }

    protected InternalMqlSchemaBuilder getMqlSchemaBuilder() {
        return mqlSchemaBuilder;
    }

    protected InputSchemaContext getInputSchemaContext() {
        return inputSchemaContext;
    }

    protected void setInputSchemaContext(InputSchemaContext inputSchemaContext) {
        this.inputSchemaContext = inputSchemaContext;
    }

    /**
     * Entry point that reports progress to a NullProgressMonitor.
     */
    public MqlSchema buildSchema(MainFunction mainFunction) {
        return buildSchema(mainFunction, new NullProgressMonitor());
    }

    /**
     * Visits the main function with this visitor; done() runs in finally so the monitor task is
     * closed even when inference throws.
     */
    public MqlSchema buildSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), -1);
        try {
            return mainFunction.accept(this);
        } finally {
            monitor.done();
        }
    }

    /**
     * Pass-through for nodes whose output equals their single child's: the child's schema is
     * recorded on this node and returned.
     */
    protected MqlSchema visitSingleChildAndSet(AbstractMqlFunction mqlFunc) {
        MqlSchema mqlSchema = mqlFunc.getSingleChild().accept(this);
        mqlFunc.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    @Override
    public MqlSchema visitRoot(MainFunction mainFunction) {
        return visitSingleChildAndSet(mainFunction);
    }

    /**
     * Builds "<paramWithName>_record_<n>" starting at n = 1 and incrementing past taken names,
     * then reserves the result. Example: for "p", the first call gives "p_record_1", the second
     * "p_record_2", even when the records belong to different main functions with the same name.
     */
    private String getUniqueParamWithRecordName(String paramWithName) {
        if (paramWithRecordNames == null) {
            paramWithRecordNames = new HashSet<>();
        }
        int index = 1;
        String name = paramWithName + "_record_" + index;
        while (paramWithRecordNames.contains(name)) {
            index++;
            name = paramWithName + "_record_" + index;
        }
        paramWithRecordNames.add(name);
        return name;
    }

    @Override
    public MqlSchema visitRecord(RecordFunction recordFunction) {
        // The current input schema is kept for the non-linked case; with linked contexts
        // select-all copies from the mixed schema instead.
        MqlSchema currentInputMqlSchema = inputSchemaContext.getMqlSchema();
        MqlSchema assignAllSchema = inputSchemaContext.hasLinkedSchemaContext()
                ? inputSchemaContext.getMixedMqlSchema()
                : currentInputMqlSchema;
        // Select-all is rejected inside group-by, and its source must be a record because the
        // fields are later read through a cast to RecordMqlSchema.
        if (recordFunction.isAssignAll()) {
            if (inputSchemaContext.isGroupBy()) {
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.unsupportedSelectAllInGroupBy"),
                        getDslContent(), recordFunction.getRange());
            }
            if (assignAllSchema.getSchemaType() != MqlSchema.SchemaType.RECORD) {
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.notRecordSchemaForSelectAll", assignAllSchema.getSchemaType()),
                        getDslContent(), recordFunction.getRange());
            }
        }
        // Records under a parameterized-with main function get a unique name derived from that
        // function's name; all other records stay unnamed (null).
        String recordName = null;
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(recordFunction);
        if (mainFunction.isParameterizedWith()) {
            recordName = getUniqueParamWithRecordName(mainFunction.getParameterizedWithName());
        }
        // Opens the record on the current builder; every field entered until exitRecord belongs to
        // it.
        mqlSchemaBuilder.enterRecord(recordName);
        // Fields copied by select-all are added first, so explicit assignments in the children
        // come after them in the record, or override a copied field in place.
        Map<String, MqlSchemaField> copiedFields = new HashMap<>();
        if (recordFunction.isAssignAll()) {
            RecordMqlSchema inputRecordSchema = (RecordMqlSchema) assignAllSchema;
            List<MqlSchemaField> fields = inputRecordSchema.getFields();
            // Each input field is replayed with its name, original name and optional flag, and the
            // closed field is kept by name so a later assignment with the same target can find it.
            for (MqlSchemaField field : fields) {
                mqlSchemaBuilder.enterField(field.getName(), field.getOriginalName(), field.isOptional());
                mqlSchemaBuilder.visitSchema(field.getSchema());
                copiedFields.put(field.getName(), mqlSchemaBuilder.exitField());
            }
        }
        // Context before any child runs; it is restored at the end of every iteration because let,
        // set and assign visits can replace it.
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            if (mqlFunc instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) mqlFunc;
                String targetName = assignFunc.getTargetName();
                // Escaped target names keep their unescaped form as the original name; plain names
                // get null.
                String originalName = DslEscapeUtils.isEscaped(targetName) ? DslEscapeUtils.unescape(targetName) : null;
                // A copied field takes the schema of the assignment that overrides it.
                MqlSchemaField copiedField = copiedFields.remove(targetName);
                if (copiedField != null) {
                    // Removing it from the map means each copied field is matched by at most one
                    // assignment, even if the same target is assigned twice.
                    copiedField.setSchema(null);
                }
                // Assigned fields are always entered with the optional flag set to true.
                mqlSchemaBuilder.enterField(targetName, originalName, true);
                try {
                    // Only a record whose parent is the main function pushes the target name as an
                    // output element; the finally pops it even when the assignment throws, keeping
                    // pushes and pops paired.
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().enterOutputElement(targetName);
                    }
                    assignFunc.accept(this);
                } finally {
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().exitOutputElement();
                    }
                }
                MqlSchemaField schemaField = mqlSchemaBuilder.exitField();
                // Annotations are handled with the context saved before the child, not whatever
                // context the assignment left behind.
                if (assignFunc.hasAnnotationNodes()) {
                    handleAssignFunctionAnnotations(currentInputSchemaCtx, assignFunc, schemaField);
                }
            } else if (mqlFunc instanceof AbstractLetFunction) {
                AbstractLetFunction letFunc = (AbstractLetFunction) mqlFunc;
                // A let with a single child goes through visitLet, which also calls
                // visitSingleChild; a let without a child only evaluates its expression for the
                // variable.
                if (mqlFunc.hasSingleChild()) {
                    visitLet(letFunc);
                } else {
                    visitVariableELNode(inputSchemaContext, letFunc.getExprNode(), letFunc.getVariable(), false,
                            SeverityLevel.ERROR);
                }
            } else if (mqlFunc instanceof AbstractSetFunction) {
                AbstractSetFunction setFunc = (AbstractSetFunction) mqlFunc;
                // Same split for set: with a child it goes through visitSet, otherwise only the
                // variable path and expression are evaluated via visitSingleSet.
                if (mqlFunc.hasSingleChild()) {
                    visitSet(setFunc);
                } else {
                    visitSingleSet(setFunc);
                }
            }
            inputSchemaContext = currentInputSchemaCtx;
        }
        // Closes the record and records the finished record schema as this function's output.
        RecordMqlSchema recordMqlSchema = mqlSchemaBuilder.exitRecord();
        recordFunction.setOutputMqlSchema(recordMqlSchema);
        return recordMqlSchema;
    }

    @Override
    public MqlSchema visitAssign(AssignFunction assignFunc) {
        return visitSingleChildAndSet(assignFunc);
    }

    @Override
    public MqlSchema visitConditional(ConditionalFunction conditionalFunction) {
        enterConditionalFunctionVisit();
        MqlSchema mqlSchema = null;
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        try {
            // check all conditional exprs
            List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();
            for (ELNode conditionNode : conditionNodes) {
                try {
                    visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
                } catch (MqlSchemaException e) {
                    // ignore it and continue in the case of schema building.
                    continue;
                }
            }
            // build your schema for each conditional children
            int childrenSize = conditionalFunction.getChildrenSize();
            for (int i = 0; i < childrenSize; i++) {
                // A fresh builder per branch keeps one branch's fields out of another's; the
                // enclosing builder is restored after the loop.
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                AbstractMqlFunction childFunc = conditionalFunction.getChild(i);
                MqlSchema childMqlSchema = null;
                try {
                    childMqlSchema = childFunc.accept(this);
                } catch (MqlSchemaException e) {
                    // ignore it and continue in the case of schema building.
                    continue;
                }
                // Equal schemas need no merge. Example: branches yielding the same record leave it
                // unchanged; a record then a string goes to the tolerant merge below, unless the
                // result so far is already a choice.
                if (mqlSchema != null && !mqlSchema.equals(childMqlSchema)) {
                    if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                        // try broaden the existing choice with the new inferred schema.
                        InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(getInterpreterContext());
                        ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                        mergeStrategy.mergeInChoice(choiceSchema, childMqlSchema, builder);
                        // mergeInChoice writes into the new builder, whose root schema becomes the
                        // broadened result.
                        mqlSchema = builder.getRootMqlSchema();
                    } else {
                        // try merging the new inferred childMqlSchema with the previous ones
                        // apply tolerant mode (marked optional if needed) since in conditional you might not always have the same structure
                        mqlSchema = mergeStrategy.merge(mqlSchema, childMqlSchema, true);
                    }
                } else if (mqlSchema == null) {
                    mqlSchema = childMqlSchema;
                }
            }
        } finally {
            exitConditionalFunctionVisit();
        }
        // With no children, or when every branch threw a schema error, the result is the unknown
        // schema rather than null.
        if (mqlSchema == null) {
            mqlSchema = MqlSchemaConstants.getUnknownSchema();
        }

        mqlSchemaBuilder = mainBuilder;
        // Replays the combined schema into the enclosing builder so the surrounding record field
        // or array sees it as this value.
        mqlSchemaBuilder.visitSchema(mqlSchema);
        conditionalFunction.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    @Override
    public MqlSchema visitExpression(ExpressionEvalFunction exprEvalFunc) {
        // The expression is checked with FATAL severity; if it yields no schema the output schema
        // is left unset and null is returned.
        MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunc.getExprNode(), SeverityLevel.FATAL);
        MqlSchema schema = null;
        if (exprSchema != null) {
            // A copy is replayed so updateCustomSchemaIfNeeded acts on an object separate from the
            // one returned by visitELNode.
            schema = mqlSchemaBuilder.visitSchema(exprSchema.copy());
            // custom mql schema might be missing schema or values
            // update it based on the expr
            updateCustomSchemaIfNeeded(schema);
            exprEvalFunc.setOutputMqlSchema(schema);
        }

        return schema;
    }

    @Override
    public MqlSchema visitFrom(FromFunction fromFunc) {
        // Plain from: shares visitFrom with the recursive steps turned off.
        return visitFrom(fromFunc, false);
    }

    @Override
    public MqlSchema visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        // Recursive from: same path with the intermediate-path and parent-variable steps enabled.
        return visitFrom(fromRecursiveFunction, true);
    }

    @Override
    public MqlSchema visitMultiFrom(MultiFromFunction multiFromFunction) {
        // Multi-source from: handled like a plain from.
        return visitFrom(multiFromFunction, false);
    }

    /**
     * Usually wraps the child's schema in an array opened on the builder; in a pure aggregation
     * context no array is opened and the child's schema is returned as is. In a map-entry context
     * the resulting array must hold map items and is flagged as map entries; map-entry and pure
     * aggregation together are rejected before anything is built.
     */
    protected MqlSchema visitFrom(AbstractIterFunction fromFunc, boolean recursive) {
        MqlSchema outputMqlSchema = null;
        boolean mapEntryContext = isMapEntryContext(fromFunc);
        boolean enteredArray = false;
        boolean pureAggregationContext = isPureAggregationContext(fromFunc);
        if (mapEntryContext && pureAggregationContext) {
            throw new MqlInterpreterException(
                    Messages.getMessage("MqlInterpreter.aggregationNotSupportedInMapEntryContext"));
        }
        // from $.input.tasks
        if (!pureAggregationContext) {
            // if in map entry context, we don't use mapEntry yet as we have to check it is a map once visited the array item schema.
            mqlSchemaBuilder.enterArray();
            enteredArray = true;
        }
        // let input.tasks - get Array<Task>
        visitELNode(inputSchemaContext, fromFunc.getIterParam(), SeverityLevel.FATAL);
        // inputSchema = Task
        try {
            // The item context is not popped here; callers that visit siblings restore it.
            // Failures are rethrown with the DSL content attached and the original range kept.
            inputSchemaContext = inputSchemaContext.enterFromContext(fromFunc.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }
        if (recursive) {
            AbstractRecursiveIterFunction recursiveIterFunc = (AbstractRecursiveIterFunction) fromFunc;
            // Intermediate paths are only computed when recursion is on; the parent variable, if
            // declared, is registered with the item schema so expressions below can resolve it.
            if (recursiveIterFunc.isRecursiveOn()) {
                computeIntermediatePaths(recursiveIterFunc, inputSchemaContext);
            }
            // if parent variable is defined, save input mql schema on context.
            if (recursiveIterFunc.hasParentVariable()) {
                getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(
                        recursiveIterFunc.getParentVariable(), inputSchemaContext.getMqlSchema());
            }
        }
        // and then compute next functions schema...
        outputMqlSchema = fromFunc.getSingleChild().accept(this);
        if (enteredArray) {
            // [ visitRecord() ]
            // should be of type Record { id: String }
            outputMqlSchema = mqlSchemaBuilder.exitArray();
            // The emptiness of the array check uses the builder's closed array, so the map test
            // applies to the item schema the child produced.
            if (mapEntryContext) {
                // in map entry context, we expect the outputSchema to be a map
                if (!MqlSchemaUtils.isMap(outputMqlSchema, false)) {
                    throw new MqlSchemaException(
                            Messages.getMessage("MqlSchema.invalidMapEntry", outputMqlSchema));
                }
                // set mapEntries to true
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) outputMqlSchema;
                arraySchema.setMapEntries(true);
            }
        }
        fromFunc.setOutputMqlSchema(outputMqlSchema);
        return outputMqlSchema;
    }

    @Override
    public MqlSchema visitUnnest(UnnestFunction unnestFunc) {
        // Unlike from, unnest opens no array: it only switches the input context, and the source
        // is checked only when it is an expression; errors are reported at the source range.
        if (unnestFunc.hasExpressionSourceNode()) {
            visitELNode(inputSchemaContext, unnestFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunc.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunc.getSourceRange());
        }
        return visitSingleChild(unnestFunc);
    }

    @Override
    public MqlSchema visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        // Order differs from recursive from: the context is entered first, then the parent
        // variable is registered with the new item schema, then intermediate paths are computed.
        try {
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestRecursiveFunction.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(),
                    unnestRecursiveFunction.getSourcePathRange());
        }
        // if parent variable is defined, save input mql schema on context.
        if (unnestRecursiveFunction.hasParentVariable()) {
            getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(
                    unnestRecursiveFunction.getParentVariable(), inputSchemaContext.getMqlSchema());
        }
        if (unnestRecursiveFunction.isRecursiveOn()) {
            computeIntermediatePaths(unnestRecursiveFunction, inputSchemaContext);
        }
        return visitSingleChild(unnestRecursiveFunction);
    }

    @Override
    public MqlSchema visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        // The iterated expression is checked in the outer context before entering the unnest
        // context; errors keep their own range.
        visitELNode(inputSchemaContext, multiUnnestFunction.getIterParam(), SeverityLevel.FATAL);
        try {
            inputSchemaContext = inputSchemaContext.enterUnnestContext(multiUnnestFunction.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }
        return visitSingleChild(multiUnnestFunction);
    }

    @Override
    public MqlSchema visitIndex(IndexFunction indexFunction) {
        ELNode indexVariableStartValue = indexFunction.getIndexVariableStartValue();
        // The start value is only checked when it is present and has children.
        if (indexVariableStartValue != null && indexVariableStartValue.hasChildren()) {
            visitELNode(inputSchemaContext, indexVariableStartValue, SeverityLevel.ERROR);
        }
        return visitSingleChild(indexFunction);
    }

    @Override
    public MqlSchema visitLet(AbstractLetFunction letFunction) {
        // Evaluates the let expression for its variable, passing false for the flag that the set
        // forms pass as true, then continues with the child.
        visitVariableELNode(inputSchemaContext, letFunction.getExprNode(), letFunction.getVariable(), false,
                SeverityLevel.ERROR);
        return visitSingleChild(letFunction);
    }

    @Override
    public MqlSchema visitSet(AbstractSetFunction setFunction) {
        // The variable path with predicates is resolved first and its schema is handed to the
        // expression check, so the assigned value is checked against that target.
        MqlSchema mqlSchema = visitVariableHPathNodeWithPredicates(
                inputSchemaContext, setFunction.getVariable(), setFunction.getHpathNodeWithPredicates(),
                SeverityLevel.ERROR);
        visitVariableELNode(inputSchemaContext, mqlSchema, setFunction.getExprNode(), setFunction.getVariable(), true,
                SeverityLevel.ERROR);
        return visitSingleChild(setFunction);
    }

    /**
     * Child-less set: resolves the target path and the assigned expression without visiting any
     * child, and returns a schema for the surrounding record.
     */
    protected MqlSchema visitSingleSet(AbstractSetFunction setFunction) {
        MqlSchema varWithPredicatesSchema = visitVariableHPathNodeWithPredicates(
                inputSchemaContext, setFunction.getVariable(), setFunction.getHpathNodeWithPredicates(),
                SeverityLevel.ERROR);
        MqlSchema varSchema = visitVariableELNode(inputSchemaContext, varWithPredicatesSchema,
                setFunction.getExprNode(), setFunction.getVariable(), true, SeverityLevel.ERROR);
        // if set on colleciton/array, return updated input schema
        // else return null since variable might be undefined and output null
        return varWithPredicatesSchema != null ? varWithPredicatesSchema : varSchema;
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // Returns at once when hasTags reports the three tags; otherwise external nodes are walked
        // with the ALL conditional visit policy.
        if (node.hasTags(new String[] { "noSubQuery", "noArrayPredicate", "noParamWithCall" })) {
            return;
        }
        BaseBooleanExprModelVisitor externalNodeVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                // Sub-queries are visited with a fresh builder so their structure does not land in
                // the current record; the builder and context are put back afterwards.
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                    InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                    mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                    subQueryELNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                    mqlSchemaBuilder = mainBuilder;
                    inputSchemaContext = currentInputSchemaCtx;
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Predicates are visited by this same boolean visitor, so external nodes
                    // nested inside them are handled too.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    // Parameterized call: each parameter is evaluated against the same context,
                    // which is reset after each one, and the resulting schemas are gathered into a
                    // named parameters record stored on the node. A name already being visited is
                    // marked recursive instead of being entered again; otherwise the call is
                    // entered, its function is built in a fresh builder and context, and the
                    // result is registered.
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    String name = paramWithCallNode.getName();
                    // call the params expr to compute their schema
                    ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
                    MqlSchema[] paramSchemas = new MqlSchema[paramNodes.length];
                    InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                    for (int i = 0; i < paramNodes.length; i++) {
                        paramSchemas[i] = visitELNode(inputSchemaContext, paramNodes[i], SeverityLevel.FATAL);
                        inputSchemaContext = currentInputSchemaCtx;
                    }
                    // build a schema context for named params of the paramWithCall
                    RecordMqlSchema parametersSchema = buildParemeterizedWithCallCtxSchema(
                            name, paramSchemas);
                    paramWithCallNode.setParametersSchema(parametersSchema);
                    if (isRecursiveCall(name)) {
                        // Do not enter paramExpr call context to avoid infinite recursion
                        getInterpreterContext().setParameterizedExpressionRecursive(name, true);
                    } else {
                        enterParamExprCall(name); // detect recursion
                        try {
                            if (paramWithCallNode.hasFunction()) {
                                // The schema id for this name is looked up before the function is
                                // visited, and the result is registered under it.
                                String paramSchemaId = getInterpreterContext().getParameterizedWithMqlSchemaId(name);
                                InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                                // update input schema context
                                inputSchemaContext = inputSchemaContext
                                        .enterParameterizedWithCallContext(name, paramSchemas);
                                paramWithCallNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                                AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) paramWithCallNode.getFunction()
                                        .getOutputMqlSchema();
                                // When the schema carries the id registered for its name, a copy
                                // without id replaces it as the output schema, so the name change
                                // below does not touch the object that holds the registered id.
                                if (functionMqlSchema.hasId() && functionMqlSchema.hasName()) {
                                    // use a copy without id if the schema carries the id registered for its name
                                    String registeredId = getInterpreterContext()
                                            .getParameterizedWithMqlSchemaId(functionMqlSchema.getName());
                                    if (functionMqlSchema.getId().equals(registeredId)) {
                                        functionMqlSchema = (AbstractMqlSchema) functionMqlSchema.copy();
                                        functionMqlSchema.setId(null);
                                        paramWithCallNode.getFunction().setOutputMqlSchema(functionMqlSchema);
                                    }
                                }
                                // Names are stored lowercased; for example "MyFn" becomes "myfn".
                                functionMqlSchema.setName(name.toLowerCase());
                                // register result schema in schema registry
                                MqlSchema registeredMqlSchema = registerParameterizedWithMqlSchema(name, paramSchemaId,
                                        functionMqlSchema);
                                // When the registry holds a different schema (an earlier or merged
                                // one), a checker walks the function again against it, sharing the
                                // set of visited names to avoid re-entering calls.
                                if (!registeredMqlSchema.equals(functionMqlSchema)) {
                                    // if there was a previous schema or an inferred one,
                                    // and it is different from current schema analysis, check if both are compatible
                                    MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(
                                            getInterpreterContext(), inputSchemaContext,
                                            registeredMqlSchema);
                                    checker.setVisitedParamExprNames(getVisitedParamExprNames());
                                    checker.checkSchema(paramWithCallNode.getFunction());
                                }
                                mqlSchemaBuilder = mainBuilder;
                                inputSchemaContext = currentInputSchemaCtx;
                            }
                        } finally {
                            exitParamExprCall(name);
                        }
                    }
                }
                // The base visitor's handling runs afterwards for every external node, including
                // those handled above.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(externalNodeVisitor);
    }

    /**
     * Cases: nothing registered under the id, so the new schema is registered and returned; both
     * known but incompatible, so they are merged tolerantly, named with the lowercased name and
     * registered again; registered unknown and new known, so the new one replaces it; otherwise
     * the registered schema is returned unchanged. If the merge returns null, nothing is
     * registered again and null is returned.
     */
    protected MqlSchema registerParameterizedWithMqlSchema(String name, String id, MqlSchema mqlSchema) {
        MqlSchemaRegistry mqlSchemaRegistry = getInterpreterContext().getMqlSchemaRegistry();
        MqlSchema registeredMqlSchema = mqlSchemaRegistry.get(id);
        if (registeredMqlSchema == null) {
            registeredMqlSchema = mqlSchema;
            mqlSchemaRegistry.register(id, registeredMqlSchema);
        } else {
            if (!MqlSchemaUtils.isUnknown(registeredMqlSchema) && !MqlSchemaUtils.isUnknown(mqlSchema)) {
                // Compatibility is checked without testing values against choice schemas.
                MqlSchemaCompatibility compatibility = new MqlSchemaCompatibility(true);
                compatibility.setCheckValueAgainstChoice(false);
                if (!compatibility.areCompatible(registeredMqlSchema, mqlSchema)) {
                    // Merge
                    MqlSchemaMergeStrategy merge = new MqlSchemaMergeStrategy(getInterpreterContext());
                    registeredMqlSchema = merge.merge(registeredMqlSchema, mqlSchema, true);
                    if (registeredMqlSchema != null) {
                        ((AbstractMqlSchema) registeredMqlSchema).setName(name.toLowerCase());
                        mqlSchemaRegistry.register(id, registeredMqlSchema);
                    }
                }
            } else if (!MqlSchemaUtils.isUnknown(mqlSchema)) {
                // Replace unknown mqlSchema by known one
                mqlSchemaRegistry.register(id, mqlSchema);
                registeredMqlSchema = mqlSchema;
            }
        }
        return registeredMqlSchema;
    }

    @Override
    public MqlSchema visitWhere(WhereFunction whereFunc) {
        // The filter expression is checked in the current context; the child sees the same
        // context.
        visitELNode(inputSchemaContext, whereFunc.getWhereExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(whereFunc);
    }

    @Override // Join
    public MqlSchema visitJoin(AbstractJoinFunction joinFunc) {
        // The source is checked only when it is an expression; the join condition is then checked
        // in the context returned by enterJoinContext, which was given the alias.
        if (joinFunc.hasExpressionSourceNode()) {
            visitELNode(inputSchemaContext, joinFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunc.getSourceNode(), joinFunc.getSourcePath(),
                    joinFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunc.getSourcePathRange());
        }
        visitELNode(inputSchemaContext, joinFunc.getJoinConditionExpr(), SeverityLevel.ERROR);
        return visitSingleChild(joinFunc);
    }

    @Override
    public MqlSchema visitOrderBy(OrderByFunction orderByFunc) {
        // Sort expression checked with ERROR severity before the child.
        visitELNode(inputSchemaContext, orderByFunc.getOrderByExpr(), SeverityLevel.ERROR);
        return visitSingleChild(orderByFunc);
    }

    @Override
    public MqlSchema visitMultiOrderBy(MultiOrderByFunction multiOrderByFunction) {
        // Every sort expression is checked in the same context, in list order.
        multiOrderByFunction.getOrderByExprNodes()
                .stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.ERROR));
        return visitSingleChild(multiOrderByFunction);
    }

    @Override
    public MqlSchema visitLimit(LimitFunction limitFunc) {
        // Limit and offset expressions are checked like other clause expressions before passing
        // through the child.
        visitELNode(inputSchemaContext, limitFunc.getLimitExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(limitFunc);
    }

    @Override
    public MqlSchema visitOffset(OffsetFunction offsetFunc) {
        visitELNode(inputSchemaContext, offsetFunc.getOffsetExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(offsetFunc);
    }

    @Override
    public MqlSchema visitMapAndCollect(MapAndCollectFunction mapAndCollectFunc) {
        // Collect and aggregation wrappers add no schema of their own and pass through their
        // child.
        return visitSingleChild(mapAndCollectFunc);
    }

    @Override
    public MqlSchema visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        return visitSingleChild(partialAggFunction);
    }

    @Override
    public MqlSchema visitFullAggregation(FullAggregationCollectFunction fullAggFunc) {
        return visitSingleChild(fullAggFunc);
    }

    @Override
    public MqlSchema visitGroupBy(GroupByCollectFunction groupByFunc) {
        // Grouping expressions are checked in the pre-group context, then the group-by context is
        // entered; a failure here is rethrown with only its message, without range or cause.
        groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(), null);
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage());
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
        return visitSingleChild(groupByFunc);
    }

    @Override
    public MqlSchema visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        // Same as visitGroupBy but the group-as name is passed to the context and the cause is
        // kept when rethrowing.
        groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e,
                SeverityLevel.FATAL));
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByKeys(),
                    groupByGroupAsFunc.getGroupAs());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e);
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
        return visitSingleChild(groupByGroupAsFunc);
    }

    @Override
    public MqlSchema visitArray(ArrayFunction arrayFunction) {
        MqlSchema arraySchema = null;
        ArrayNode.MergeType mergeType = arrayFunction.getMergeType();
        // NONE builds a plain array; UNION_ALL and UNION_ALL_ENTRY go through the union-all path
        // as a root union, with map entries only for UNION_ALL_ENTRY; any other merge type is
        // rejected.
        switch (mergeType) {
        case NONE:
            // use default visitor behavior
            arraySchema = buildMqlSchemaForArray(arrayFunction);
            break;
        case UNION_ALL:
        case UNION_ALL_ENTRY:
            // decompose array function in union all sub calls
            arraySchema = buildMqlSchemaForUnionAll(arrayFunction, MqlConstants.UNION_ALL,
                    mergeType == ArrayNode.MergeType.UNION_ALL_ENTRY, true);
            break;
        default:
            throw new MqlSchemaException(
                    Messages.getMessage("ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType()));
        }
        arrayFunction.setOutputMqlSchema(arraySchema);
        return arraySchema;
    }

    /**
     * Each child is built in a fresh builder and merged tolerantly into one item schema, with the
     * context reset between children; an empty array gets an unknown item schema. Example:
     * children record {a} and record {b} merge into one item schema, and the array of it is
     * replayed into the enclosing builder.
     */
    protected MqlSchema buildMqlSchemaForArray(ArrayFunction arrayFunc) {
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        int childrenSize = arrayFunc.getChildrenSize();
        for (int i = 0; i < childrenSize; i++) {
            AbstractMqlFunction childFunc = arrayFunc.getChild(i);
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            MqlSchema itemSchema = childFunc.accept(this);
            itemMqlSchema = merge(itemMqlSchema, itemSchema);
            inputSchemaContext = currentInputSchemaCtx;
        }
        // [ Record {} ]
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        if (itemMqlSchema == null) {
            itemMqlSchema = MqlSchemaConstants.getUnknownSchema();
        }
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    @Override
    public MqlSchema visitUnionAll(UnionAllFunction unionAllFunc) {
        return visitAbstractUnionAllFunction(unionAllFunc, true);
    }

    /**
     * The root flag only controls whether items push "#<index>" output elements; nested unions
     * pass false.
     */
    protected MqlSchema visitAbstractUnionAllFunction(AbstractUnionAllFunction unionAllFunc, boolean root) {
        MqlSchema arrayMqlSchema = buildMqlSchemaForUnionAll(unionAllFunc,
                unionAllFunc.getUnionName(), unionAllFunc.isMapEntries(), root);
        unionAllFunc.setOutputMqlSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    /**
     * Classifies children by kind with their index. Conditional, with and set-single functions are
     * flattened by recursing into their children, so an index then refers to the position inside
     * that function, not in the union; any other kind is rejected with the union name in the
     * message.
     */
    protected void populateWithChildFunctions(AbstractMqlFunction func, String unionName,
            UnionAllItemFuncList unionAllItemFuncList) {
        for (int i = 0; i < func.getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = func.getChild(i);
            if (childFunc instanceof RecordFunction) {
                unionAllItemFuncList.addRecordFunc(i, (RecordFunction) childFunc);
            } else if (childFunc instanceof ArrayFunction) {
                unionAllItemFuncList.addArrayFunc(i, (ArrayFunction) childFunc);
            } else if (childFunc instanceof FromFunction
                    || childFunc instanceof FromRecursiveFunction
                    || childFunc instanceof MultiFromFunction) {
                unionAllItemFuncList.addIterFunc(i, (AbstractIterFunction) childFunc);
            } else if (childFunc instanceof ExpressionEvalFunction) {
                unionAllItemFuncList.addExprEvalFunc(i, (ExpressionEvalFunction) childFunc);
            } else if (childFunc instanceof AbstractUnionAllFunction) {
                unionAllItemFuncList.addSubUnionAllFunc(i, (AbstractUnionAllFunction) childFunc);
            } else if (childFunc instanceof ConditionalFunction
                    || childFunc instanceof WithFunction
                    || childFunc instanceof SetSingleFunction) {
                // add all original function children
                populateWithChildFunctions(childFunc, unionName, unionAllItemFuncList);
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidFunctionInUnion",
                        childFunc.getClass(), unionName));
            }
        }
    }

    /**
     * With no schema yet the second is returned unchanged; otherwise the two are merged in
     * tolerant mode.
     */
    protected MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        if (schema1 == null) {
            return schema2;
        }
        return mergeStrategy.merge(schema1, schema2, true);
    }

    /**
     * The first child defines the variable's schema in the interpreter context; the last child's
     * schema is the result and is not set on the with function here.
     */
    @Override
    public MqlSchema visitWith(WithFunction withFunction) {
        // build var schema if needed and register it in interpreter context
        getInterpreterContext().getVariableSchema(withFunction.getVariable(), withFunction.getFirstChild(),
                inputSchemaContext);
        // compute withSchema and return it
        return withFunction.getLastChild().accept(this);
    }

    /**
     * Returns a copy of the current input schema; nothing is added to the builder or recorded on
     * the node.
     */
    @Override
    public MqlSchema visitIso(IsoFunction isoFunction) {
        // iso function return the input schema
        return inputSchemaContext.getMqlSchema().copy();
    }

    /**
     * Items are processed by kind (sub-unions, iterations, records, arrays, expressions), not in
     * source order, each in a fresh builder with the context reset afterwards and merged into one
     * item schema. Array results are unwrapped to their item schema, and a sub-union's item schema
     * is merged directly, flattening nesting. For a root union, an item at position 2 is visited
     * under the output element "#2".
     */
    protected MqlSchema buildMqlSchemaForUnionAll(AbstractMqlFunction unionAllFunc, String unionName,
            boolean mapEntries, boolean root) {
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        // build schema for children
        MqlSchema itemMqlSchema = null;
        // collect all functions inside unionAll, organized into different lists
        UnionAllItemFuncList unionAllItemFuncList = new UnionAllItemFuncList(root);
        populateWithChildFunctions(unionAllFunc, unionName, unionAllItemFuncList);
        // process the different list of functions
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        // call schema inferrence per type for each side case in unionAll
        if (unionAllItemFuncList.hasSubUnionAllFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getSubUnionAllFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                // build sub union all schema
                ArrayMqlSchema subUnionAllSchema =
                        (ArrayMqlSchema) visitAbstractUnionAllFunction(unionAllItemFunc.getSubUnionAllFunc(), false);
                itemMqlSchema = merge(itemMqlSchema, subUnionAllSchema.getItemSchema());
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        if (unionAllItemFuncList.hasIterFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc: unionAllItemFuncList.getIterFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                // build union schema
                MqlSchema mqlSchema = unionAllItemFunc.getIterFunc().accept(this);
                // Iterations normally return an array, so its item schema is merged rather than
                // the array itself.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        if (unionAllItemFuncList.hasRecordFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getRecordFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = unionAllItemFunc.getRecordFunc().accept(this);
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        if (unionAllItemFuncList.hasArrayFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getArrayFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = unionAllItemFunc.getArrayFunc().accept(this);
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        if (unionAllItemFuncList.hasExprEvalFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getExprEvalFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                // build union schema
                MqlSchema mqlSchema = unionAllItemFunc.getExrpEvalFunc().accept(this);
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        // The combined items are wrapped in one array, replayed into the enclosing builder, and
        // then flagged as map entries or not.
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        arrayMqlSchema.setMapEntries(mapEntries);
        return arrayMqlSchema;
    }

    /**
     * Flat list of union items tagged by kind; each has/get pair filters the list by kind, keeping
     * insertion order.
     */
    private static class UnionAllItemFuncList {

        private boolean root;
        private List<UnionAllItemFunc> unionAllItemFuncs;

        public UnionAllItemFuncList(boolean root) {
            this.root = root;
            this.unionAllItemFuncs = new ArrayList<>();
        }

        /**
         * Root unions keep the child index; nested ones use -1. Example: root with index 3 gives
         * 3, non-root gives -1.
         */
        private int getIndex(int index) {
            return root ? index : -1;
        }

        public void addRecordFunc(int index, RecordFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), func, null, null, null, null);
            this.unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasRecordFuncs() {
            return this.unionAllItemFuncs.stream().anyMatch(f -> f.isRecordFunc());
        }

        public List<UnionAllItemFunc> getRecordFuncs() {
            return this.unionAllItemFuncs.stream().filter(f -> f.isRecordFunc()).collect(Collectors.toList());
        }

        public void addArrayFunc(int index, ArrayFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, func, null, null, null);
            this.unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasArrayFuncs() {
            return this.unionAllItemFuncs.stream().anyMatch(f -> f.isArrayFunc());
        }

        public List<UnionAllItemFunc> getArrayFuncs() {
            return this.unionAllItemFuncs.stream().filter(f -> f.isArrayFunc()).collect(Collectors.toList());
        }

        public void addIterFunc(int index, AbstractIterFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, func, null, null);
            this.unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasIterFuncs() {
            return this.unionAllItemFuncs.stream().anyMatch(f -> f.isIterFunc());
        }

        public List<UnionAllItemFunc> getIterFuncs() {
            return this.unionAllItemFuncs.stream().filter(f -> f.isIterFunc()).collect(Collectors.toList());
        }

        public void addExprEvalFunc(int index, ExpressionEvalFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, null, func, null);
            this.unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasExprEvalFuncs() {
            return this.unionAllItemFuncs.stream().anyMatch(f -> f.isExprEvalFunc());
        }

        public List<UnionAllItemFunc> getExprEvalFuncs() {
            return this.unionAllItemFuncs.stream().filter(f -> f.isExprEvalFunc()).collect(Collectors.toList());
        }

        public void addSubUnionAllFunc(int index, AbstractUnionAllFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, null, null, func);
            this.unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasSubUnionAllFuncs() {
            return this.unionAllItemFuncs.stream().anyMatch(f -> f.isSubUnionAllFunc());
        }

        public List<UnionAllItemFunc> getSubUnionAllFuncs() {
            return this.unionAllItemFuncs.stream().filter(f -> f.isSubUnionAllFunc()).collect(Collectors.toList());
        }
    }

    /**
     * One union item: each add method sets exactly one of the five function references, plus the
     * index, where -1 means no output element is pushed.
     */
    private static class UnionAllItemFunc {

        private int index;
        private RecordFunction recordFunc;
        private ArrayFunction arrayFunc;
        private AbstractIterFunction iterFunc;
        private ExpressionEvalFunction exrpEvalFunc;
        private AbstractUnionAllFunction subUnionAllFunc;

        public UnionAllItemFunc(int index, RecordFunction recordFunc, ArrayFunction arrayFunc,
                AbstractIterFunction iterFunc,
                ExpressionEvalFunction exrpEvalFunc, AbstractUnionAllFunction subUnionAllFunc) {
            this.index = index;
            this.recordFunc = recordFunc;
            this.arrayFunc = arrayFunc;
            this.iterFunc = iterFunc;
            this.exrpEvalFunc = exrpEvalFunc;
            this.subUnionAllFunc = subUnionAllFunc;
        }

        /**
         * True only for items of a root union, whose index is 0 or more.
         */
        public boolean hasIndex() {
            return index >= 0;
        }

        public int getIndex() {
            return index;
        }

        public boolean isRecordFunc() {
            return this.recordFunc != null;
        }

        public RecordFunction getRecordFunc() {
            return this.recordFunc;
        }

        public boolean isArrayFunc() {
            return this.arrayFunc != null;
        }

        public ArrayFunction getArrayFunc() {
            return this.arrayFunc;
        }

        public boolean isIterFunc() {
            return this.iterFunc != null;
        }

        public AbstractIterFunction getIterFunc() {
            return this.iterFunc;
        }

        public boolean isExprEvalFunc() {
            return this.exrpEvalFunc != null;
        }

        public ExpressionEvalFunction getExrpEvalFunc() {
            return this.exrpEvalFunc;
        }

        public boolean isSubUnionAllFunc() {
            return this.subUnionAllFunc != null;
        }

        public AbstractUnionAllFunction getSubUnionAllFunc() {
            return this.subUnionAllFunc;
        }
    }

}
