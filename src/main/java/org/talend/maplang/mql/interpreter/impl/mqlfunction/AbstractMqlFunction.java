package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlStreamDatumImpl;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.expr.ConstantExprVisitor;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithHolderFunc;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterCanceledException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.model.DefaultExternalNodePrinter;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

/**
 * Datum functions handle datums during DSQL evaluation.
 */
public abstract class AbstractMqlFunction {
    private AbstractMqlFunction parentFunction;

    private List<AbstractMqlFunction> childrenFunctions;

    private MqlInterpreterContext context;

    private MqlDatumBuilder mqlDatumBuilder;

    private MqlSchema outputMqlSchema;

    private List<MqlAnnotationNode> annotationNodes;

    private Boolean mainFuncParentCache;

    /**
     * Constructor.
     */
    protected AbstractMqlFunction() {
    }

    void setContext(MqlInterpreterContext context) {
        this.context = context;
    }

    void setOutputDatumBuilder(MqlDatumBuilder outputDatumBuilder) {
        this.mqlDatumBuilder = outputDatumBuilder;
    }

    protected MqlInterpreterContext getContext() {
        return this.context;
    }

    protected MqlDatumBuilder getMqlDatumBuilder() {
        return mqlDatumBuilder;
    }

    void setOutputMqlSchema(MqlSchema mqlSchema) {
        this.outputMqlSchema = mqlSchema;
    }

    /**
     * Return whether the {@link MqlSchema} of the output {@link MqlDatum} is known or not.
     *
     * @return Returns true if the {@link MqlSchema} of the output {@link MqlDatum} is known, returns false otherwise
     */
    public boolean hasOutputMqlSchema() {
        return outputMqlSchema != null;
    }

    /**
     * Get the {@link MqlSchema} of the output {@link MqlDatum}.
     *
     * @return Returns the {@link MqlSchema} of the output {@link MqlDatum}
     */
    public MqlSchema getOutputMqlSchema() {
        return outputMqlSchema;
    }

    public MqlSchema getOutputMqlSchema(boolean unref, boolean expand) {
        return unref ? unref(outputMqlSchema, expand) : outputMqlSchema;
    }

    public MqlSchema getOutputMqlSchema(Object value) {
        // A known declared schema wins. Otherwise the schema is inferred from the runtime value,
        // and a missing value maps to the unknown schema instead of being inspected.
        if (outputMqlSchema != null && !MqlSchemaUtils.isUnknown(outputMqlSchema)) {
            return outputMqlSchema;
        }

        // update output datum based on the actual value
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.getUnknownSchema() : //
                context.getMqlSchemaForValue(value);
    }

    public MqlSchema getOutputMqlSchema(Object value, boolean unref, boolean expand) {
        // Same as above, but the declared schema is first unreferenced, optionally expanded,
        // before it is checked for being known.
        MqlSchema outputSchema = unref ? unref(outputMqlSchema, expand) : outputMqlSchema;

        if (outputSchema != null && !MqlSchemaUtils.isUnknown(outputSchema)) {
            return outputSchema;
        }

        // update output datum based on the actual value
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.getUnknownSchema() : //
                context.getMqlSchemaForValue(value);
    }

    protected RecordMqlSchema getOutputRecordMqlSchema() {
        MqlSchema outputSchema = unref(outputMqlSchema);

        // A null or unknown schema yields null instead of an error. Only a known schema of the
        // wrong kind throws.
        if (MqlSchemaUtils.isNullOrUnknown(outputSchema)) {
            return null;
        }

        if (MqlSchemaUtils.isRecord(outputSchema)) {
            return (RecordMqlSchema) outputSchema;
        }

        throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
    }

    protected ArrayMqlSchema getOutputArrayMqlSchema() {
        MqlSchema outputSchema = unref(outputMqlSchema);

        if (MqlSchemaUtils.isNullOrUnknown(outputSchema)) {
            return null;
        }

        if (outputSchema instanceof ArrayMqlSchema) {
            return (ArrayMqlSchema) outputSchema;
        }

        throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    /**
     * Return whether this function has a parent function or not.
     *
     * @return Returns true if this function has a parent function, returns false otherwise
     */
    public boolean hasParent() {
        return parentFunction != null;
    }

    void setParent(AbstractMqlFunction parent) {
        // The cached main-parent answer depends on the whole ancestor chain, so it is reset
        // whenever the parent changes. A change further up the chain is not seen by cached
        // descendants.
        this.parentFunction = parent;
        this.mainFuncParentCache = null;
    }

    /**
     * Get parent function of this function.
     *
     * @return Returns the parent function, or null if there is no parent function
     */
    public AbstractMqlFunction getParent() {
        return parentFunction;
    }

    /**
     * Return whether this function has children functions or not.
     *
     * @return Returns true if this function has children functions, returns false otherwise
     */
    public boolean hasChildren() {
        return childrenFunctions != null && !childrenFunctions.isEmpty();
    }

    /**
     * Return whether this function has only one child function or not.
     *
     * @return Returns true if this function has only one child function, returns false otherwise
     */
    public boolean hasSingleChild() {
        return getChildrenSize() == 1;
    }

    /**
     * Get the number of children functions of this function.
     *
     * @return Returns the number of children functions
     */
    public int getChildrenSize() {
        return childrenFunctions != null ? childrenFunctions.size() : 0;
    }

    void addChild(AbstractMqlFunction child) {
        if (childrenFunctions == null) {
            childrenFunctions = new ArrayList<>();
        }

        childrenFunctions.add(child);
    }

    void removeChild(AbstractMqlFunction child) {
        // Fails with NullPointerException if no child was ever added, since the list is created
        // lazily.
        childrenFunctions.remove(child);
    }

    /**
     * Get a specific child function of a function, based on the specified index.
     *
     * @param index
     *            The index of the child function to get.
     * @return Returns the child function or null if this function has no children.
     */
    public AbstractMqlFunction getChild(int index) {
        // With no children this returns null, but an out-of-range index on an existing list throws
        // IndexOutOfBoundsException.
        return childrenFunctions != null ? childrenFunctions.get(index) : null;
    }

    /**
     * Get the specific child function of a function, only if the child function is the only one.
     *
     * @return Returns the single child function
     */
    public AbstractMqlFunction getSingleChild() {
        if (childrenFunctions == null || childrenFunctions.size() != 1) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidChildrenSize"));
        }
        return childrenFunctions.get(0);
    }

    /**
     * Get the first child function of a function.
     *
     * @return Returns the first child function
     */
    AbstractMqlFunction getFirstChild() {
        if (childrenFunctions == null || childrenFunctions.isEmpty()) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
        }

        return childrenFunctions.get(0);
    }

    /**
     * Get the last child function of a function.
     *
     * @return Returns the last child function
     */
    AbstractMqlFunction getLastChild() {
        if (childrenFunctions == null || childrenFunctions.isEmpty()) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
        }

        return childrenFunctions.get(childrenFunctions.size() - 1);
    }

    /**
     * Get a specific child function as single function.
     *
     * @param index the index of the child
     *
     * @return Returns the child function casted as a single function
     */
    protected MqlSingleFunction getChildAsSingleFunction(int index) {
        return asSingleFunction(getChild(index));
    }

    /**
     * Get the specific child function of a function as single function, only if the child function is the only one.
     *
     * @return Returns the single child function casted as a single function
     */
    protected MqlSingleFunction getChildAsSingleFunction() {
        return asSingleFunction(getSingleChild());
    }

    protected MqlSingleFunction asSingleFunction(AbstractMqlFunction child) {
        if (child instanceof MqlSingleFunction) {
            return (MqlSingleFunction) child;
        }

        // A null child reaches child.getClass() and throws NullPointerException, not
        // MqlFunctionException. This happens through getChild when the function has no children.
        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlSingleFunction.class));
    }

    /**
     * Get a specific child function as stream function.
     *
     * @param index the index of the child
     *
     * @return Returns the child function casted as a stream function
     */
    protected MqlStreamFunction getChildAsStreamFunction(int index) {
        return asStreamFunction(getChild(index));
    }

    /**
     * Get the specific child function of a function as stream function, only if the child function is the only one.
     *
     * @return Returns the single child function casted as a stream function
     */
    protected MqlStreamFunction getChildAsStreamFunction() {
        return asStreamFunction(getSingleChild());
    }

    protected MqlStreamFunction asStreamFunction(AbstractMqlFunction child) {
        if (child instanceof MqlStreamFunction) {
            return (MqlStreamFunction) child;
        }

        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlStreamFunction.class));
    }

    /**
     * Accept MQL functions visitor.
     *
     * @param mqlFunctionsVisitor The MQL functions visitor
     * @return Returns the accept result
     */
    public abstract <T> T accept(MqlFunctionsVisitor<T> mqlFunctionsVisitor);

    protected MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> inputStream, MqlDatum input) {
        return new MqlStreamDatumImpl(input, inputStream);
    }

    protected JoinDatum asJoinDatum(MqlDatum datum) {
        if (datum instanceof JoinDatum) {
            return (JoinDatum) datum;
        }

        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", JoinDatum.class));
    }

    protected StoreDatum asStoreDatum(MqlDatum datum) {
        if (datum instanceof StoreDatum) {
            return (StoreDatum) datum;
        }

        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", StoreDatum.class));
    }

    protected ArrayOfDatumProvider asArrayProvider(MqlDatum datum) {
        if (datum instanceof ArrayOfDatumProvider) {
            return (ArrayOfDatumProvider) datum;
        }

        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", ArrayOfDatumProvider.class));
    }

    protected MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema) {
        // Missing values become a MissingDatum instead of going through the builder, so they keep
        // their missing state rather than turning into null.
        if (MissingDatum.isMissingValue(value)) {
            return new MissingDatum();
        }

        // This uses the builder from the datum config, not the output builder set by
        // setOutputDatumBuilder.
        return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(value, mqlSchema, context);
    }

    protected MqlDatum nullDatum() {
        return context.getDatumConfig().getMqlDatumBuilder()
                .newSingleDatum(null, MqlSchemaConstants.NULL_SCHEMA, context);
    }

    protected MqlDatum missingDatum() {
        return new MissingDatum();
    }

    protected boolean isMissingDatum(MqlDatum datum) {
        return datum instanceof MissingDatum;
    }

    protected ExprValue newExprValue(Object value) {
        return getContext().getMqlExprValueFactory().create(value, getContext().getDatumConfig().getDatumAdapter());
    }

    protected boolean isCanceled() {
        return context.getProgressMonitor() != null && context.getProgressMonitor().isCanceled();
    }

    protected Comparator<MqlDatum> getOrderByComparator(OrderByNode orderByNode) {
        return getOrderByComparator(orderByNode, false);
    }

    protected Comparator<MqlDatum> getOrderByComparator(final OrderByNode orderByNode, final boolean outputDatum) {
        // The comparator evaluates the key expression on every call. Each comparison costs two
        // evaluations, so a sort of n items does O(n log n) evaluations.
        return (d1, d2) -> {
            checkCanceled();
            return compare(orderByNode.getELNode(), d1, d2, orderByNode.isReversed(), outputDatum);
        };
    }

    protected Comparator<MqlDatum> getMultiOrderByComparator(List<OrderByNode> orderByNodes) {
        return getMultiOrderByComparator(orderByNodes, false);
    }

    protected Comparator<MqlDatum> getMultiOrderByComparator(List<OrderByNode> orderByNodes, boolean outputDatum) {
        Comparator<MqlDatum> comparator = null;
        for (final OrderByNode orderByNode : orderByNodes) {
            // Each comparator checks for cancellation on every comparison, so a long sort can be
            // stopped midway by throwing MqlInterpreterCanceledException.
            Comparator<MqlDatum> nodeComparator = (d1, d2) -> {
                checkCanceled();
                return compare(orderByNode.getELNode(), d1, d2, orderByNode.isReversed(), outputDatum);
            };
            // Keys chain in list order, and later keys only break ties of earlier ones. An empty
            // list returns null, which callers must handle.
            if (comparator == null) {
                comparator = nodeComparator;
            } else {
                comparator = comparator.thenComparing(nodeComparator);
            }
        }

        return comparator;
    }

    protected int compare(ELNode exprNode, MqlDatum d1, MqlDatum d2, boolean reversed) {
        return compare(exprNode, d1, d2, reversed, false);
    }

    protected int compare(ELNode exprNode, MqlDatum d1, MqlDatum d2, boolean reversed, boolean outputDatum) {
        Object v1 = evalExpr(exprNode, d1, outputDatum);
        Object v2 = evalExpr(exprNode, d2, outputDatum);

        // A null key sorts after a missing one and before every other value, like a missing key.
        ExprValue exprValue1 = newExprValue(v1);
        ExprValue exprValue2 = newExprValue(v2);

        try {
            int result = exprValue1.compareTo(exprValue2);
            // Multiplying by -1 turns ascending into descending. The result stays in range because
            // compareTo results are expected to be small signed values, not Integer.MIN_VALUE.
            return reversed ? -1 * result : result;
        } catch (ExprValueException e) {
            throw new MqlFunctionException(
                    Messages.getMessage("MqlFunction.cannotCompareValues"), //
                    e, //
                    getContext().getDslContent(), //
                    exprNode.getFullRange());
        }
    }

    protected Object evalExpr(ELNode exprNode, MqlDatum datum) {
        return evalExpr(exprNode, datum, false);
    }

    protected Object evalExpr(ELNode exprNode, MqlDatum datum, boolean outputDatum) {
        // For output datums, path lookup is limited to the current datum, so sort keys resolve
        // against the produced record and not against enclosing inputs.
        ExprEvalContext evalContext = outputDatum ? //
                new ExprEvalContext(datum, null, PathSearchPolicy.ONLY_IN_CURRENT_DATUM, true)
                : new ExprEvalContext(datum);
        Object value = getContext().evalExpr(exprNode, evalContext);
        // A null result is only logged, not thrown, so sorting keeps going. The caller's compare
        // then sorts the null keys together.
        if (value == null) {
            final String msg = Messages.getMessage("MqlFunction.nullValueNotComparable");
            MqlFunctionException ex = new MqlFunctionException(msg, getContext().getDslContent(), exprNode.getRange());
            getContext().logException(ex);
        }

        return value;
    }

    protected void checkCanceled() {
        if (isCanceled()) {
            throw new MqlInterpreterCanceledException();
        }
    }

    protected boolean hasMainFunctionParent() {
        // Computed lazily and kept until setParent is called again.
        if (mainFuncParentCache == null) {
            mainFuncParentCache = hasMainFunctionParent(this);
        }

        return mainFuncParentCache;
    }

    private boolean hasMainFunctionParent(AbstractMqlFunction function) {
        final AbstractMqlFunction parent = function.getParent();
        if (parent == null) {
            return false;
        } else if (parent instanceof MainFunction) {
            // Only the nearest MainFunction ancestor decides. A sub-query main stops the search
            // and answers false, even when an outer main exists.
            return !((MainFunction) parent).isSubQuery();
        } else {
            return hasMainFunctionParent(parent);
        }
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * Add an annotation node.
     *
     * @param annotationNode the annotation node to add
     */
    public void addAnnotationNode(MqlAnnotationNode annotationNode) {
        if (annotationNodes == null) {
            annotationNodes = new ArrayList<>();
        }

        annotationNodes.add(annotationNode);
    }

    public boolean hasAnnotationNodes() {
        return annotationNodes != null && !annotationNodes.isEmpty();
    }

    public List<MqlAnnotationNode> getAnnotationNodes() {
        return annotationNodes;
    }

    protected int getAnnotationSize() {
        return annotationNodes != null ? annotationNodes.size() : 0;
    }

    protected MqlAnnotationNode getAnnotation(int index) {
        return annotationNodes != null ? annotationNodes.get(index) : null;
    }

    protected final void linkToELNode(ELNode node) {
        // Only holder-aware nodes learn which function owns them. Other node types are left as
        // they are.
        if (node != null && node instanceof ELNodeWithHolderFunc) {
            ((ELNodeWithHolderFunc) node).setHolderFunc(this);
        }
    }

    /**
     * Initialize a full aggregation collection function.
     *
     * @param exprNode
     *            The expression node used to compute the aggregated values
     * @return Returns the initialized full aggregation collection function
     */
    protected FullAggregationCollectFunction initFullAggregationCollectionFunction(ELNode exprNode) {
        FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
        aggCollectFunc.setContext(getContext());
        aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());

        // The expression function is the only child of the collector and is not given a parent
        // link. Anything that checks hasMainFunctionParent from it will see no parent.
        ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
        exprValFunc.setContext(getContext());
        exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        aggCollectFunc.addChild(exprValFunc);

        return aggCollectFunc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        print(buf);
        return buf.toString();
    }

    protected abstract void print(StringBuilder buf);

    protected void comma(StringBuilder buf) {
        buf.append(",");
    }

    protected void print(String name, StringBuilder buf, Object... args) {
        func(name, buf);
        args(buf, args);
        next(buf);
    }

    protected void func(String name, StringBuilder buf) {
        buf.append(name);
        buf.append("(");
    }

    protected void close(StringBuilder buf) {
        buf.append(")");
    }

    protected void closeAnd(StringBuilder buf) {
        buf.append(").");
    }

    protected void next(StringBuilder buf) {
        buf.append(")");
        // Printing more than one child here throws through getSingleChild. Functions with several
        // children use next(buf, index) instead.
        if (getChildrenSize() > 0) {
            buf.append(".");
            getSingleChild().print(buf);
        }
    }

    protected void next(StringBuilder buf, int index) {
        buf.append(").");
        getChild(index).print(buf);
    }

    protected void keyword(String keyword, StringBuilder buf) {
        buf.append(".");
        buf.append(keyword);
        buf.append("(");
    }

    protected void args(StringBuilder buf, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                comma(buf);
            }
            arg(buf, args[i]);
        }
    }

    protected void arg(StringBuilder buf, Object arg) {
        if (arg instanceof ELNode) {
            buf.append(((ELNode) arg).toString(new DefaultExternalNodePrinter(null)));
        } else {
            buf.append(arg);
        }
    }

    protected String optional(Object arg) {
        return arg == null ? "" : arg.toString();
    }

    protected String optional(Object arg1, Object arg2) {
        // The first non-null argument wins, and both null gives an empty string.
        return arg1 != null ? arg1.toString() : (arg2 != null ? arg2.toString() : "");
    }

    /**
     * A null list prints as a lone comma, which keeps the argument slots in place. Each key prints
     * as "expr,asc" or "expr,desc", with commas between keys; for example, two keys give
     * "a,asc,b,desc".
     */
    protected String optional(List<OrderByNode> orderByNodes) {
        if (orderByNodes == null) {
            return ",";
        }

        final StringBuilder buf = new StringBuilder();

        final int orderBySize = orderByNodes.size();
        for (int i = 0; i < orderBySize; i++) {
            final OrderByNode orderBy = orderByNodes.get(i);
            buf.append(orderBy.getELNode());
            buf.append(",");
            buf.append(orderBy.isReversed() ? "desc" : "asc");
            if (i < orderBySize - 1) {
                buf.append(",");
            }
        }

        return buf.toString();
    }

    /**
     * Children are copied deeply through doCopy plus finalizeCopy, and each child copy is linked
     * back to the new parent. Annotations and the output schema are not copied here.
     */
    protected void finalizeCopy(AbstractMqlFunction copy) {
        copy.setContext(context);
        copy.setOutputDatumBuilder(mqlDatumBuilder);

        if (childrenFunctions != null) {
            for (AbstractMqlFunction childFunc : childrenFunctions) {
                AbstractMqlFunction childCopy = childFunc.doCopy();
                childFunc.finalizeCopy(childCopy);
                copy.addChild(childCopy);
                childCopy.setParent(copy);
            }
        }
    }

    protected abstract AbstractMqlFunction doCopy();

    protected ELNode copy(ELNode node) {
        return node != null ? node.copy() : null;
    }

    protected Range copy(Range range) {
        return range != null ? range.copy() : null;
    }

    /**
     * Copy the annotations of this function to another one.
     * <p>
     *     Note: The annotation handler is not copied.
     * </p>
     *
     * @param copy the copy of the function
     */
    protected void copyAnnotations(AbstractMqlFunction copy) {
        // As in setupAnnotations, annotationNodes must be non-null here. The handler is left out;
        // the copy's evaluator registers it again from the context.
        for (MqlAnnotationNode annotationNode : annotationNodes) {
            MqlAnnotationNode copyAnnotationNode = new MqlAnnotationNode();
            copyAnnotationNode.setName(annotationNode.getName());
            copyAnnotationNode.setType(annotationNode.getType());

            if (annotationNode.hasParameters()) {
                for (MqlAnnotationParamNode paramNode : annotationNode.getParameters()) {
                    MqlAnnotationParamNode copyParamNode = new MqlAnnotationParamNode();
                    copyParamNode.setName(paramNode.getName());
                    copyParamNode.setELNode(copy(paramNode.getELNode()));

                    copyAnnotationNode.addParameter(copyParamNode);
                }
            }

            copy.addAnnotationNode(copyAnnotationNode);
        }
    }

    /**
     * Setup the annotations of the function, in order to prepare their evaluation against input datum.
     * <p>
     *     Evaluation is done to see if the annotation is enabled or not, and to see if the parameters needs to be
     *     validated or not.
     * </p>
     *
     * @param input the input datum for which the annotations will be set up
     * @param evaluator the annotation evaluator
     * @param validate whether to validate the annotations parameters or not
     */
    protected void setupAnnotations(MqlDatum input, AnnotationEvaluator<? extends AnnotationHandler> evaluator,
            boolean validate) {
        evaluator.setup(input);

        // This fails on a function with no annotations, because the list is only created by
        // addAnnotationNode. Callers check hasAnnotationNodes first.
        List<MqlAnnotationNode> annotations = getAnnotationNodes();
        for (MqlAnnotationNode annotation : annotations) {
            evaluator.register(annotation);
            // Validation runs only when the annotation is enabled and the caller asks for it.
            // evaluateParameters runs for every annotation either way, so values are cached even
            // when validate is false.
            if (evaluator.evaluateParameters(annotation) && validate) {
                evaluator.validateIfNeeded(annotation);
            }
        }
    }

    /**
     * Annotation evaluator.
     *
     * @param <T> the annotation handler type
     */
    protected static class AnnotationEvaluator<T extends AnnotationHandler> {

        private MqlInterpreterContext context;

        private MqlDatum datum;

        private Class<T> handlerClass;

        private Map<MqlAnnotationNode, HandlerAndValues> handlerAndValuesMap;

        private ConstantExprVisitor constantExprVisitor;

        /**
         * Constructor.
         *
         * @param context the MQL interpreter context
         * @param handlerClass the type of the annotation handler
         */
        public AnnotationEvaluator(MqlInterpreterContext context, Class<T> handlerClass) {
            this.context = context;
            this.handlerClass = handlerClass;

            handlerAndValuesMap = new HashMap<>();
        }

        public void setup(MqlDatum datum) {
            this.datum = datum;
            // Entries are kept when a new datum is set, so handlers resolved by register are
            // reused. Only their datum-dependent values are dropped.
            for (Map.Entry<MqlAnnotationNode, HandlerAndValues> entry : handlerAndValuesMap.entrySet()) {
                entry.getValue().clear();
            }
        }

        public void register(MqlAnnotationNode annotationNode) {
            // A handler is resolved once per node, using node identity or equality as the map key.
            // Re-registering the same node does nothing.
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues == null) {
                DsqlAnnotationDef dsqlAnnotationDef = context.getAnnotationDef(annotationNode.getName());
                T handler = dsqlAnnotationDef.getAnnotationHandler(handlerClass);

                handlerAndValues = new HandlerAndValues(handler);
                handlerAndValuesMap.put(annotationNode, handlerAndValues);
            }
        }

        public T getAnnotationHandler(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.getHandler() : null;
        }

        protected boolean isConstant(ELNode exprNode) {
            if (constantExprVisitor == null) {
                constantExprVisitor = new ConstantExprVisitor(context.getDslFunctions(),
                        BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL);
            }

            return (Boolean) exprNode.accept(constantExprVisitor);
        }

        public boolean evaluateParameters(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues != null) {
                boolean enabled = true;

                /*
                 * First evaluate if the annotation is enabled or not (if the parameter is present)
                 */
                if (annotationNode.hasEnabledParameter()) {
                    // An already cached "enabled" value, which is always a constant after a clear,
                    // skips evaluation.
                    if (!handlerAndValues.hasValue("enabled")) {
                        MqlAnnotationParamNode enabledParameter = annotationNode.getEnabledParameter();
                        ELNode enabledExpr = enabledParameter.getELNode();

                        boolean constant = isConstant(enabledExpr);
                        // With no datum, only constant expressions are evaluated. A non-constant
                        // "enabled" stays unregistered, and isEnabled then falls back to true.
                        if (datum != null || constant) {
                            Object enabledValue = context.evalExpr(enabledExpr, new ExprEvalContext(datum));
                            handlerAndValues.registerParameterValue("enabled", enabledValue, constant);
                        }
                    }
                    enabled = handlerAndValues.isEnabled();
                }

                /*
                 * Second, evaluate all the annotation parameters, so the handler can validate them if needed.
                 */
                if (enabled && annotationNode.hasParameters()) {
                    List<MqlAnnotationParamNode> parameterNodes = annotationNode.getParameters();

                    // The enabled parameter is handled above, so it is left out here so it is not
                    // registered twice.
                    parameterNodes.stream().filter(p -> !DsqlAnnotations.isEnabledParameter(p))
                            .forEach(paramNode -> {
                                String paramName = paramNode.getName();
                                if (!handlerAndValues.hasValue(paramName)) {
                                    ELNode paramExpr = paramNode.getELNode();

                                    boolean constant = isConstant(paramExpr);
                                    if (datum != null || constant) {
                                        Object paramValue = context.evalExpr(paramExpr, new ExprEvalContext(datum));
                                        handlerAndValues.registerParameterValue(paramName, paramValue, constant);
                                    }
                                }
                            });
                }

                return enabled;
            }

            return false;
        }

        public Map<String, AnnotationParamValue> getParameterValues(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.getValues() : null;
        }

        public void validateIfNeeded(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues != null && handlerAndValues.needValidation()) {
                handlerAndValues.validate();
            }
        }

        public boolean isEnabled(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.isEnabled() : false;
        }

        private class HandlerAndValues {

            private T handler;

            private Map<String, AnnotationParamValue> values;

            public HandlerAndValues(T handler) {
                this.handler = handler;
                this.values = new HashMap<>();
            }

            public T getHandler() {
                return handler;
            }

            public Map<String, AnnotationParamValue> getValues() {
                return values;
            }

            /**
             * Lookup lower-cases the name, but registerParameterValue stores the name as given, so
             * only names already in lower case are found. The "enabled" key used elsewhere matches
             * because it is lower case.
             */
            public boolean hasValue(String name) {
                return values.get(name.toLowerCase()) != null;
            }

            /**
             * Drops only the values evaluated from a datum. Constant values stay across setup
             * calls, so a constant expression is evaluated once per node, while datum-dependent
             * ones are evaluated again for each new input.
             */
            public void clear() {
                Iterator<Map.Entry<String, AnnotationParamValue>> iter = values.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, AnnotationParamValue> entry = iter.next();
                    if (!entry.getValue().isConstant()) {
                        iter.remove();
                    }
                }
            }

            public boolean needValidation() {
                // A node without a handler of the requested class never validates.
                return handler != null && handler.needToValidateParameters(context, values);
            }

            public void validate() {
                handler.validateParameters(context, values);
            }

            public void registerParameterValue(String name, Object value, boolean constant) {
                AnnotationParamValue paramValue = new AnnotationParamValue(name, value, constant);
                values.put(name, paramValue);
            }

            /**
             * An absent "enabled" value means enabled, so annotations without the parameter, or
             * whose value could not yet be evaluated, count as on.
             */
            public boolean isEnabled() {
                AnnotationParamValue enabledValue = values.get("enabled");
                return enabledValue != null ? enabledValue.getValueAsBoolean(context) : true;
            }
        }
    }
}
