/*
 * Base for visitors that walk a tree of MQL functions and work out schemas for the expressions
 * each function holds. Expression schemas come from a new MqlSchemaExpressionEvaluator on each
 * call. Its errors are logged with a chosen severity, but they are rethrown while a compatibility
 * check or a conditional visit is open. Three pieces of state track where the walk is: a stack of
 * compatibility-check contexts, a stack of FunctionVisitorContext values, and a counter of
 * conditional visits. A set of lower-cased names of parameterized expressions being visited
 * catches recursive calls. Each enter call must be matched by its exit call, in reverse order.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MqlSchemaExpressionEvaluator;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * This class is the base class of all MQL function visitors. An MQL function visitor visits the MQL function tree and
 * retrieves information of the MQL function which depends on the location of the MQL function in the tree for
 * iteration.
 *
 * @param <T> the type of data object on which the visitor pattern is applied
 */
public abstract class AbstractMqlFunctionVisitor<T> implements MqlFunctionsVisitor<T> {

    protected static final String UNION_ITEM_PATH_PREFIX = "#";

    /**
     * Labels for the part of a query being visited; they are pushed and popped on the visitor
     * context stack around each sub-visit.
     */
    protected enum FunctionVisitorContext {
        CONDITION,
        PARAMETER,
        EXPRESSION,
        VARIABLE,
        PREDICATE,
        FROM,
        UNNEST,
        WHERE,
        JOIN,
        JOIN_CONDITION,
        GROUP_BY_KEY,
        HAVING,
        LIMIT,
        OFFSET,
        ORDER_BY;
    }

    private MqlInterpreterContext interpreterContext;

    /**
     * A non-empty stack means a compatibility check is in progress; only the top context's flag is
     * read or written.
     */
    private Stack<CompatibilityCheckContext> compatibilityCheckContextStack = new Stack<>();

    private Stack<FunctionVisitorContext> functionVisitorContextStack = new Stack<>();

    /**
     * This is a counter rather than a flag so that nested conditional visits stay in progress
     * until the outermost one exits.
     */
    private int conditionalFunctionVisitCounter = 0;

    /**
     * Names (lower-cased) of the parameterized expressions whose call is being visited, to detect
     * recursive calls. A nested visitor may share this set.
     */
    private Set<String> visitedParamExprNames = new HashSet<>();

    protected AbstractMqlFunctionVisitor(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    protected boolean isCompatibilityCheckInProgress() {
        return !compatibilityCheckContextStack.isEmpty();
    }

    protected void setForcePrimitiveCompatibility(boolean compatible) {
        // Precondition: a compatibility context must have been entered, or Stack.peek throws
        // EmptyStackException.
        compatibilityCheckContextStack.peek().setForcePrimitiveCompatibility(compatible);
    }

    protected boolean isForcePrimitiveCompatibility() {
        return compatibilityCheckContextStack.peek().isForcePrimitiveCompatibility();
    }

    protected void enterCompatibilityCheckContext() {
        CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext();
        compatibilityCheckContextStack.push(altCheckCtx);
    }

    /**
     * Pushes a context whose primitive-compatibility flag starts at the given value; the
     * no-argument overload starts it at false.
     */
    protected void enterCompatibilityCheckContext(boolean forcePrimitiveCompatibility) {
        CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext(forcePrimitiveCompatibility);
        compatibilityCheckContextStack.push(altCheckCtx);
    }

    protected void exitCompatibilityCheckContext() {
        compatibilityCheckContextStack.pop();
    }

    protected void enterConditionalFunctionVisit() {
        conditionalFunctionVisitCounter++;
    }

    protected boolean isConditionalFunctionVisitInProgress() {
        return conditionalFunctionVisitCounter > 0;
    }

    protected void exitConditionalFunctionVisit() {
        conditionalFunctionVisitCounter--;
    }

    protected DslContent getDslContent() {
        return interpreterContext.getDslContent();
    }

    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * Uses a fresh evaluator bound to the given input context. On a DSLException during a
     * compatibility check or conditional visit, the error is rethrown so the caller can react to
     * it. Otherwise the error's severity is replaced with severityLevel, the error is logged on
     * the interpreter context, and the method returns null. Callers must therefore treat null as
     * an evaluation failure.
     */
    protected MqlSchema evaluateSchema(InputSchemaContext inputSchemaContext, ELNode exprNode, SeverityLevel severityLevel) {
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(getInterpreterContext(), inputSchemaContext);
        evalType.setDslContent(getDslContent());
        MqlSchema schema = null;
        try {
            schema = (MqlSchema) exprNode.accept(evalType);
        } catch (DSLException e) {
            if (isCompatibilityCheckInProgress() || isConditionalFunctionVisitInProgress()) {
                throw e;
            }
            e.updateSeverityLevel(severityLevel);
            interpreterContext.logException(e);
            schema = null;
        }
        return schema;
    }

    protected T visitSingleChild(AbstractMqlFunction mqlFunc) {
        return mqlFunc.getSingleChild().accept(this);
    }

    protected AbstractCollectFunction getFirstCollectFunction(AbstractIterFunction iterFunc) {
        AbstractMqlFunction func = iterFunc;
        // Follows the single-child chain down from the iteration until it reaches a collect
        // function or a function without children; the cast expects the chain to end at a collect
        // function.
        while (func.hasChildren() && !(func instanceof AbstractCollectFunction)) {
            func = func.getSingleChild();
        }
        return (AbstractCollectFunction) func;
    }

    protected boolean isMapEntryContext(AbstractIterFunction iterFunc) {
        return getFirstCollectFunction(iterFunc).isMapEntries();
    }

    protected boolean isPureAggregationContext(AbstractIterFunction iterFunc) {
        return getFirstCollectFunction(iterFunc) instanceof FullAggregationCollectFunction;
    }

    protected void visitELNode(InputSchemaContext inputSchemaContext, IterParam iterParam, SeverityLevel severityLevel) {
        IterParam param = iterParam;
        // Walks the linked chain of iteration parameters. Only parameters whose source is an
        // expression are visited; their schemas are not returned, so failures surface only as
        // logged errors or rethrown exceptions.
        while (param != null) {
            if (param.hasExpressionSourceNode()) {
                visitELNode(inputSchemaContext, param.getSourceNode(), severityLevel);
                evaluateSchema(inputSchemaContext, param.getSourceNode(), severityLevel);
            }
            param = param.next();
        }
    }

    protected MqlSchema visitELNode(InputSchemaContext inputSchemaContext, ELNode node, SeverityLevel severityLevel) {
        // External nodes referenced by the expression are visited before its schema is evaluated.
        visitELNodeForExternalNodes(node);
        return evaluateSchema(inputSchemaContext, node, severityLevel);
    }

    protected MqlSchema visitVariableELNode(InputSchemaContext inputSchemaContext, ELNode node, String variable, boolean mutable,
            SeverityLevel severityLevel) {
        // The VARIABLE context is active only while external nodes are visited, not while the
        // schema is looked up.
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitELNodeForExternalNodes(node);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        // A mutable (set) variable gets its schema from the assigned node; any other variable
        // reuses the schema already registered under its name.
        if (mutable) {
            return getInterpreterContext().getVariableSchema(variable, node, inputSchemaContext);
        } else {
            return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        }
    }

    protected MqlSchema visitVariableELNode(InputSchemaContext inputSchemaContext, MqlSchema containerMqlSchema, ELNode node, String variable,
            boolean mutable, SeverityLevel severityLevel) {
        // Same as the overload above, except that a mutable variable's schema is resolved inside
        // containerMqlSchema.
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitELNodeForExternalNodes(node);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        if (mutable) {
            return getInterpreterContext().getVariableSchema(variable, containerMqlSchema, node, inputSchemaContext);
        } else {
            return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        }
    }

    protected MqlSchema visitVariableHPathNodeWithPredicates(InputSchemaContext inputSchemaContext, String variable,
            HPathNodeWithPredicates hpathNodeWithPredicates, SeverityLevel severityLevel) {
        MqlSchema mqlSchema = getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        // Only the first predicate is evaluated. Its schema decides how the variable is indexed:
        // an INTEGER index treats the variable as an array, and any other type treats it as a map
        // lookup.
        if (hpathNodeWithPredicates.getPredicatesSize() > 0) {
            ELNode elNode = (ELNode) hpathNodeWithPredicates.getPredicates().get(0);
            enterFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
            // An index that has no schema stops the build, as the assigned expression's error does.
            MqlSchema schema = visitELNode(inputSchemaContext, elNode, SeverityLevel.FATAL);
            exitFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
            // A null schema means the predicate failed to evaluate; the variable then gets no
            // schema either.
            if (schema == null) {
                return null;
            }
            if (schema.getSchemaType().equals(MqlSchema.SchemaType.INTEGER)) {
                // For example, an integer index on a variable with no schema or a non-array schema
                // yields a new, empty ArrayMqlSchema; an existing array schema is kept.
                if (mqlSchema == null || !(mqlSchema instanceof ArrayMqlSchema)) {
                    mqlSchema = new ArrayMqlSchema();
                }
            } else {
                ArrayMqlSchema arrayMqlSchema = (mqlSchema instanceof ArrayMqlSchema) ? (ArrayMqlSchema) mqlSchema : null;
                // A map-entries array answers a key lookup with its item schema. Anything else
                // becomes a record named entry that has only a string key field.
                if (arrayMqlSchema != null && arrayMqlSchema.isMapEntries()) {
                    mqlSchema = arrayMqlSchema.getItemSchema();
                } else {
                    RecordMqlSchema mapMqlSchema = new RecordMqlSchema("entry");
                    mapMqlSchema.addField(new MqlSchemaField("key", "key", MqlSchemaConstants.STRING_SCHEMA));
                    mqlSchema = mapMqlSchema;
                }
            }
        } else {
            ELNode singleHPathNode = hpathNodeWithPredicates.getSingleHPathNode();
            String image = singleHPathNode.getImage();
            // Without predicates, an image that contains '[' and ends with ']' is treated as an
            // array access; any other image yields null.
            if (image.contains("[") && image.endsWith("]")) {
                // A known schema for that variable is kept as it is; only a null or unknown one is
                // replaced by an empty array schema.
                if (mqlSchema == null || mqlSchema.isUnknown()) {
                    mqlSchema = new ArrayMqlSchema();
                }
            } else {
                mqlSchema = null;
            }
        }
        return mqlSchema;
    }

    protected void visitELNodesInGroupByContext(InputSchemaContext inputSchemaContext, AbstractGroupByCollectFunction groupByFunc) {
        if (groupByFunc.hasVarExprs()) {
            // Each variable expression is visited with ERROR severity; a set variable takes its
            // schema from its own expression.
            for (AbstractGroupByCollectFunction.VarExpr varExpr : groupByFunc.getVarExprs()) {
                enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
                visitVariableELNode(inputSchemaContext, varExpr.getExprNode(), varExpr.getVariable(), varExpr.isSet(), SeverityLevel.ERROR);
                exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
            }
        }
        if (groupByFunc.hasHavingExprNode()) {
            // The HAVING expression is visited after every variable, so it can refer to them.
            enterFunctionVisitorContext(FunctionVisitorContext.HAVING);
            visitELNode(inputSchemaContext, groupByFunc.getHavingExprNode(), SeverityLevel.ERROR);
            exitFunctionVisitorContext(FunctionVisitorContext.HAVING);
        }
    }

    protected abstract void visitELNodeForExternalNodes(ELNode node);

    protected void updateCustomSchemaIfNeeded(MqlSchema mqlSchema) {
        // do not create custom schema if unknown
        if (!MqlSchemaUtils.hasUnknown(mqlSchema) && !mqlSchema.hasSchema()) {
            CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder<>(interpreterContext,
                    interpreterContext.getSchemaConfig().getSchemaBuilder(), (SchemaCache) interpreterContext);
            try {
                customSchemaBuilder.buildSchema(mqlSchema);
            } catch (MqlUnknownSchemaException e) {
                return;
            }
        }
    }

    protected Set<String> getVisitedParamExprNames() {
        return visitedParamExprNames;
    }

    protected void setVisitedParamExprNames(Set<String> visitedParamExprNames) {
        this.visitedParamExprNames = visitedParamExprNames;
    }

    /**
     * True when a call to this parameterized expression is already being visited.
     */
    protected boolean isRecursiveCall(String name) {
        // Names are compared lower-cased, so entering Foo and then checking foo reports a
        // recursive call.
        return visitedParamExprNames.contains(name.toLowerCase());
    }

    protected void enterParamExprCall(String name) {
        // Must be paired with exitParamExprCall once the call's visit ends, or later calls to the
        // same name would look recursive.
        visitedParamExprNames.add(name.toLowerCase());
    }

    protected void exitParamExprCall(String name) {
        visitedParamExprNames.remove(name.toLowerCase());
    }

    /**
     * The record of the parameters of a parameterized expression call: one optional field per
     * declared parameter, with the schema of the argument at the same position.
     */
    protected RecordMqlSchema buildParemeterizedWithCallCtxSchema(String name, MqlSchema[] parameterSchemas) {
        // Parameter names are matched to argument schemas by position, so the argument count must
        // not exceed the declared parameters. With fewer arguments, the remaining parameters get
        // no field.
        String[] parameterNames = interpreterContext.getParameterizedWithParameters(name);
        RecordMqlSchema parametersSchema = new RecordMqlSchema(interpreterContext);
        for (int i = 0; i < parameterSchemas.length; i++) {
            parametersSchema.addField(parameterNames[i], parameterSchemas[i], true);
        }
        return parametersSchema;
    }

    /**
     * Lets the enabled annotations of the assignment post-process the schema field it produced, in
     * reverse order as at run time. Parameters are evaluated without a datum, so only constant
     * ones get a value.
     */
    protected void handleAssignFunctionAnnotations(InputSchemaContext inputSchemaContext, AssignFunction assignFunction,
            MqlSchemaField field) {
        // Annotations are set up before the evaluator is fetched, and the evaluator is then used
        // for the enabled checks, handlers and parameter values.
        assignFunction.setupAnnotations();
        AbstractMqlFunction.AnnotationEvaluator<AssignFuncAnnotationHandler> evaluator = assignFunction
                .getAnnotationEvaluator();
        // Walks from the last annotation to the first; disabled annotations and those without a
        // handler are skipped.
        for (int i = assignFunction.getAnnotationSize() - 1; i >= 0; i--) {
            MqlAnnotationNode annotation = assignFunction.getAnnotation(i);
            if (evaluator.isEnabled(annotation)) {
                AssignFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotation);
                if (annotationHandler != null) {
                    annotationHandler.postMqlSchemaField(inputSchemaContext, assignFunction, field,
                            evaluator.getParameterValues(annotation));
                }
            }
        }
    }

    protected void computeIntermediatePaths(AbstractRecursiveIterFunction recursiveIterFunc, InputSchemaContext inputSchemaContext) {
        // Splits the recursive path at each array that is not a map. Segments are joined with dots
        // until the joined path resolves to such an array. That path is recorded, the buffer
        // resets, and later segments are resolved inside the array's items through an unnest
        // context. For example, with a.b.c where a is an array and b a record, the result is a and
        // b.c. A path with no array before its end gives a single entry and is not stored. A
        // one-segment path is skipped.
        String recursivePath = recursiveIterFunc.getRecursivePath();
        String[] segments = recursivePath.split("\\.");
        int size = segments.length;
        if (size > 1) {
            InputSchemaContext intermediateInputCtx = inputSchemaContext;
            List<String> intermediatePaths = new ArrayList<>();
            StringBuilder buf = new StringBuilder();
            boolean needDot = false;
            for (int index = 0; index < size; index++) {
                String segment = segments[index];
                if (needDot) {
                    buf.append(".");
                }
                buf.append(segment);
                String intermediatePath = buf.toString();
                MqlSchema intermediateSchema = intermediateInputCtx.getSchema(intermediatePath);
                // Every prefix must resolve in the current context; one that does not stops the
                // computation with an error naming the whole recursive path.
                if (intermediateSchema == null) {
                    throw new MqlSchemaException("Cannot determine schema for recursive path " + recursivePath);
                }
                if (MqlSchemaUtils.isArrayNotMap(intermediateSchema)) {
                    intermediatePaths.add(intermediatePath);
                    buf = new StringBuilder();
                    needDot = false;
                    try {
                        intermediateInputCtx = intermediateInputCtx.enterUnnestContext(new IterParam(null, intermediatePath, null));
                    } catch (MqlSchemaException e) {
                        // The unnest error is rethrown with the DSL content and this function's
                        // source range, so it can be located in the query.
                        throw new MqlSchemaException(e.getMessage(), e, getDslContent(), recursiveIterFunc.getSourceRange());
                    }
                } else {
                    needDot = true;
                }
            }
            // Adds the trailing segments that follow the last array; when the path ends on an
            // array the buffer is empty and nothing is added.
            if (buf.length() > 0) {
                intermediatePaths.add(buf.toString());
            }
            if (intermediatePaths.size() > 1) {
                recursiveIterFunc.setIntermediatePaths(intermediatePaths.toArray(new String[intermediatePaths.size()]));
            }
        }
    }

    protected void enterFunctionVisitorContext(FunctionVisitorContext context) {
        functionVisitorContextStack.push(context);
    }

    protected FunctionVisitorContext getCurrentFunctionVisitorContext() {
        // Throws EmptyStackException when no context has been entered.
        return functionVisitorContextStack.peek();
    }

    protected FunctionVisitorContext exitFunctionVisitorContext(FunctionVisitorContext context) {
        // The popped context must be the one the caller names; a mismatch throws
        // IllegalArgumentException, which exposes unbalanced enter and exit calls. The popped
        // value is not restored.
        FunctionVisitorContext ctx = functionVisitorContextStack.pop();
        if (ctx != context) {
            throw new IllegalArgumentException();
        }
        return ctx;
    }


    /**
     * Holds one flag per compatibility-check level, so an inner check can change it without
     * touching the outer levels.
     */
    private static class CompatibilityCheckContext {

        private boolean forcePrimitiveCompatibility;

        public CompatibilityCheckContext() {
            this(false);
        }

        public CompatibilityCheckContext(boolean primitiveCompatibility) {
            this.forcePrimitiveCompatibility = primitiveCompatibility;
        }

        public boolean isForcePrimitiveCompatibility() {
            return forcePrimitiveCompatibility;
        }

        public void setForcePrimitiveCompatibility(boolean primitiveCompatibility) {
            this.forcePrimitiveCompatibility = primitiveCompatibility;
        }

    }
}
