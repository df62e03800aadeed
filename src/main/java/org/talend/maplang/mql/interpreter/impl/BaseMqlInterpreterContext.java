/*
 * Provides the shared runtime of an MQL interpreter: it evaluates expression nodes against the
 * current datum, tracks the schemas of user variables, records diagnostics, and keeps the
 * parameterized WITH definitions. The constructor wraps the caller's expression context so that
 * every variable or path lookup from the expression interpreter goes through an inner
 * InterpreterStore. Each evaluation pushes an ExprEvalContext onto a stack, copies it into both
 * the store and the interpreter, and pops it in a finally block, so nested evaluations get their
 * parent's datum back. Names that start with "$" and contain no dot are read from the store's
 * internal HPathStore; other paths are read from the current datum and adapted through the
 * DatumAdapter. Failures are routed to logException, which records a status item and rethrows once
 * the severity reaches the threshold. Most collaborators are created lazily on first access and
 * then reused.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.DefaultELNodePrinter;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.FastPathCache;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlReader;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.MqlWriter;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.AggregationVariableManager;
import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationRegistry;
import org.talend.maplang.mql.interpreter.expr.ELNodeToPathConverter;
import org.talend.maplang.mql.interpreter.expr.HPathExprValue;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.annotation.DsqlAnnotationRegistryImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.IsoFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.DefaultExternalNodePrinter;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaRegistryImpl;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;

/**
 * Base implementation of the MqlInterpreterContext interface.
 */
@SuppressWarnings("unchecked")
public abstract class BaseMqlInterpreterContext<S> implements MqlInterpreterContext, SchemaCache<S> {

    /**
     * Built in the constructor; its context is the wrapped ExprLangContext whose store is
     * interpreterStore, so both see the same variables.
     */
    private MqlExprInterpreterImpl exprInterpreter;
    /**
     * Assigned as a side effect of createInternalExprLangContext during construction, so it is set
     * before any evaluation method can run.
     */
    private InterpreterStore interpreterStore;
    private ExprLangFunctions functions;
    private DsqlAnnotationRegistry annotationRegistry;
    private CoreVariableManager coreVariableManager;
    private MainFunctionPostBuildProcessor mainFuncPostBuildProcessor;
    /**
     * Keyed by the exact variable name, including the leading "$"; the value's subclass records
     * whether the variable is immutable, mutable (SET) or bound to a WITH function, and caches its
     * schema.
     */
    private Map<String, VariableSchema> userVariables = new HashMap<>();
    private InterpreterConfig interpreterConfig;
    private MqlIOConfig mqlIOConfig;
    private DatumConfig datumConfig;
    private SchemaConfig<S> schemaConfig;
    /**
     * Forward half of the two-way schema cache; register keeps it and schemaCache in step, and
     * clearSchemaCache empties both together.
     */
    private Map<S, MqlSchema> mqlSchemaCache = new HashMap<>();
    private Map<MqlSchema, S> schemaCache = new HashMap<>();
    private MqlSchemaRegistry mqlSchemaRegistry;
    private DslContent dslContent;
    /**
     * The top entry is the context currently installed in interpreterStore and exprInterpreter;
     * the entries below are the contexts that pops restore during nested evaluations.
     */
    private Stack<ExprEvalContext> exprEvalCtxStack = new Stack<>();
    private ProgressMonitor progressMonitor;
    /**
     * Compared in logException with each logged severity; a logged exception is rethrown only when
     * its severity is at least this level.
     */
    private SeverityLevel severityThreshold = SeverityLevel.FATAL;
    private MqlExecutionStatus executionStatus;
    private DefaultELNodePrinter elNodePrinter;
    private String outputName;
    /**
     * Names of the output elements being built, from outermost to innermost;
     * getCurrentOutputElementPath joins them with dots.
     */
    private Stack<String> elementStack = new Stack<>();
    private FastPathCache fastPathCache;
    /**
     * Stays null until the first parameterized WITH registration; keys are lower-cased names, so
     * the getters below treat names without regard to case.
     */
    private Map<String, ParameterizedWith> parameterizedWithCache;
    private MqlParser parser;
    /**
     * Created by the first convertToPathIfPossible call and reused afterwards; its evaluation
     * context is replaced on every call.
     */
    private ELNodeToPathConverter converter;

    private MqlAdditionalProperties additionalProperties;

    /**
     * Constructs a new interpreter context with a default {@link ExprLangContext}.
     */
    protected BaseMqlInterpreterContext(MqlIOConfig mqlIOConfig) {
        this(null, mqlIOConfig);
    }

    /**
     * Constructs a new interpreter context without IO config: the datum and schema configs come
     * from {@link #createDatumConfig()} and {@link #createSchemaConfig()}, and the context is its
     * own schema cache.
     */
    protected BaseMqlInterpreterContext(ExprLangContext exprLangContext) {
        this(exprLangContext, null);
    }

    /**
     * Constructs a new interpreter context.
     * 
     * @param exprLangContext The expression langage context ({@link ExprLangContext}) to associate with this context
     */
    protected BaseMqlInterpreterContext(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        // The order matters: createExprInterpreter also assigns interpreterStore, the function
        // table is bound to the interpreter's wrapped context, and setupConfigs runs last, after
        // mqlIOConfig is stored, so the IO config's setup receives a context whose fields are
        // already set.
        this.exprInterpreter = createExprInterpreter(exprLangContext);
        this.functions = new ExprLangFunctions(this.exprInterpreter.getContext());
        this.executionStatus = new MqlExecutionStatusImpl();
        this.mqlIOConfig = mqlIOConfig;
        setupConfigs(mqlIOConfig);
    }

    private void setupConfigs(MqlIOConfig mqlIOConfig) {
        // Without an IO config nothing is set up here, and the reader, writer and schema cache
        // getters fall back to their defaults.
        if (mqlIOConfig != null) {
            mqlIOConfig.setup(this);
        }
    }

    @Override
    public MqlAdditionalProperties getAdditionalProperties() {
        // Created on first request and kept, so callers share one mutable instance.
        if (additionalProperties == null) {
            additionalProperties = new MqlAdditionalPropertiesImpl();
        }
        return additionalProperties;
    }

    @Override
    public MqlParser getParser() {
        // Built once with the functions, annotation registry, operators and factories in place at
        // that moment; anything that changes later, such as a new interpreter config, does not
        // reach an existing parser.
        if (parser == null) {
            parser = new MqlParser();
            parser.setDslFunctions(getDslFunctions());
            parser.setDsqlAnnotations(getAnnotationRegistry());
            parser.setCustomOperators(getCustomOperators());
            parser.setELNodeFactory(getELNodeFactory());
            parser.setMqlModelFactory(getMqlModelFactory());
        }
        return parser;
    }

    @Override
    public DSLFunctions getDslFunctions() {
        // This is the ExprLangFunctions table created in the constructor, so the parser and
        // getFunction use the same definitions.
        return functions;
    }

    protected DsqlAnnotationRegistry getAnnotationRegistry() {
        // Set up with the interpreter config current at the first call; setInterpreterConfig must
        // therefore run before getParser or getAnnotationDef for the registry to reflect it.
        if (annotationRegistry == null) {
            annotationRegistry = new DsqlAnnotationRegistryImpl();
            annotationRegistry.setup(interpreterConfig);
        }
        return annotationRegistry;
    }

    protected CustomOperators getCustomOperators() {
        // A new instance on each call, bound to the wrapped context of the expression interpreter.
        return new CustomOperatorsImpl(getExprLangContext());
    }

    protected ELNodeFactory getELNodeFactory() {
        return new MqlELNodeFactory();
    }

    protected MqlModelFactory getMqlModelFactory() {
        return new DefaultMqlModelFactory();
    }

    protected String getOutputName() {
        return outputName;
    }

    protected boolean hasOutputName() {
        // Used by getCurrentOutputElementPath to decide whether the path starts with the output
        // name.
        return outputName != null;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    @Override
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    @Override
    public DslContent getDslContent() {
        return dslContent;
    }

    @Override
    public void setInterpreterConfig(InterpreterConfig interpreterConfig) {
        this.interpreterConfig = interpreterConfig;
    }

    @Override
    public InterpreterConfig getInterpreterConfig() {
        return interpreterConfig;
    }

    /**
     * Created on first use and kept, so later changes to what the config is built from are not
     * seen.
     */
    @Override
    public DatumConfig getDatumConfig() {
        if (datumConfig == null) {
            datumConfig = createDatumConfig();
        }
        return datumConfig;
    }

    protected DatumConfig createDatumConfig() {
        // Reads the datum config from the IO config; subclasses may override this to provide it
        // another way.
        return mqlIOConfig.getDatumConfig();
    }

    @Override
    public SchemaConfig<S> getSchemaConfig() {
        if (schemaConfig == null) {
            schemaConfig = createSchemaConfig();
        }
        return schemaConfig;
    }

    protected SchemaConfig<S> createSchemaConfig() {
        // The unchecked cast ties the IO config's schema config to this context's schema type S.
        return (SchemaConfig<S>) mqlIOConfig.getSchemaConfig();
    }

    @Override
    public MqlSchemaRegistry getMqlSchemaRegistry() {
        if (mqlSchemaRegistry == null) {
            mqlSchemaRegistry = new MqlSchemaRegistryImpl();
        }
        return mqlSchemaRegistry;
    }

    /**
     * Without IO config, the context itself is the schema cache.
     */
    @Override
    public SchemaCache<?> getSchemaCache() {
        // A non-null IO config supplies its own cache, which is separate from the two maps held by
        // this context.
        return mqlIOConfig != null ? mqlIOConfig.getSchemaCache() : this;
    }

    @Override
    public void register(S schema, MqlSchema mqlSchema) {
        // Registering the same S again replaces its forward entry, but the reverse entry for the
        // earlier MqlSchema stays until clearSchemaCache runs.
        mqlSchemaCache.put(schema, mqlSchema);
        schemaCache.put(mqlSchema, schema);
    }

    @Override
    public MqlSchema getMqlSchema(S schema) {
        return mqlSchemaCache.get(schema);
    }

    @Override
    public S getSchema(MqlSchema mqlSchema) {
        return schemaCache.get(mqlSchema);
    }

    @Override
    public void clearSchemaCache() {
        mqlSchemaCache.clear();
        schemaCache.clear();
    }

    @Override
    public MqlReader getInputReader() {
        // Both stream accessors return null when the context was built without an IO config.
        return mqlIOConfig != null ? mqlIOConfig.getMqlReader() : null;
    }

    @Override
    public MqlWriter getOutputWriter() {
        return mqlIOConfig != null ? mqlIOConfig.getMqlWriter() : null;
    }

    @Override
    public boolean needCustomSchemaInMqlSchema() {
        // Defaults to true when no IO config is present.
        return mqlIOConfig != null ? mqlIOConfig.needCustomSchemaInMqlSchema() : true;
    }

    /**
     * Creates the {@link ExprLangContext} to use for initializing the {@link ExprInterpreter}, based on the
     * {@link ExprLangContext} passed as argument.
     * <p>
     * This extended and wrapped context is responsible for embedding internal elements (like the {@link InterpreterStore}) and is
     * used to initialize the {@link ExprInterpreter} when it is instantiated. Note that this context is created once and not built
     * for every query or (Mql) statement.
     * </p>
     * 
     * @param ctx The {@link ExprLangContext} associated with the statement
     * @return The created {@link ExprLangContext}
     * 
     */
    private ExprLangContext createInternalExprLangContext(ExprLangContext ctx) {
        // Only the Java-call flag, the class loaders and the functions are copied; the value
        // factory and the store are handled below, so the caller's context itself is never
        // changed.
        ExprLangContext exprLangCtx = new ExprLangContext();
        exprLangCtx.setJavaCallAllowed(ctx.isJavaCallAllowed());
        exprLangCtx.setExtensionsClassLoader(ctx.getExtensionsClassLoader());
        exprLangCtx.setFunctions(ctx.getFunctions());
        exprLangCtx.setJavaClassLoader(ctx.getJavaClassLoader());
        ExprValueFactory exprValueFactory = ctx.getExprValueFactory();
        // With no factory supplied, a factory bound to this interpreter context is used, which
        // makes getMqlExprValueFactory return it without wrapping.
        if (exprValueFactory == null) {
            exprValueFactory = new MqlExprValueFactoryImpl(this);
        }
        exprLangCtx.setExprValueFactory(exprValueFactory);
        // The caller's store, or a new DselHPathStore if it has none, becomes the internal store
        // for "$" variables, while datum paths are answered by the wrapper.
        interpreterStore = new InterpreterStore(ctx.getStore());
        exprLangCtx.setStore(interpreterStore);
        return exprLangCtx;
    }

    /**
     * Creates the {@link ExprInterpreter} to use, based on the {@link ExprLangContext} passed as argument.
     * 
     * @param exprLangContext The {@link ExprLangContext} associated with the statement
     * @return The {@link ExprInterpreter}
     * 
     */
    private MqlExprInterpreterImpl createExprInterpreter(ExprLangContext exprLangContext) {
        // A null argument is replaced by a default ExprLangContext, so
        // createInternalExprLangContext always has a source context to copy.
        ExprLangContext exprLangCtx = (exprLangContext == null) ? new ExprLangContext() : exprLangContext;
        ExprLangContext internalExprLangCtx = createInternalExprLangContext(exprLangCtx);
        return new MqlExprInterpreterImpl(this, internalExprLangCtx);
    }

    @Override
    public ExprLangContext getExprLangContext() {
        return exprInterpreter.getContext();
    }

    @Override
    public MqlExprValueFactory getMqlExprValueFactory() {
        // If the installed factory is not an MqlExprValueFactory it is wrapped in a new
        // MqlExprValueFactoryImpl on every call; the wrapper is not cached.
        ExprLangContext context = exprInterpreter.getContext();
        ExprValueFactory exprValueFactory = context.getExprValueFactory();
        return (exprValueFactory instanceof MqlExprValueFactory) ? (MqlExprValueFactory) exprValueFactory
                : new MqlExprValueFactoryImpl(this, exprValueFactory);
    }

    @Override
    public MqlFunctionBuilder getMqlFunctionBuilder() {
        // Each call returns a new builder bound to this context.
        return new BaseMqlFunctionBuilder(this);
    }

    @Override
    public MqlSchema getMqlSchemaForValue(Object value) {
        MqlSchema mqlSchema = null;
        // Returns the adapter's schema only when the adapter reports that it has one for the
        // value; otherwise the result is null.
        DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
        if (datumAdapter.hasMqlSchema(value)) {
            return datumAdapter.getMqlSchema(value);
        }
        return mqlSchema;
    }

    protected void pushExprEvalContext(ExprEvalContext exprEvalContext) {
        // Every push must be matched by popExprEvalContext; the evaluation methods below do the
        // pop in their finally blocks.
        exprEvalCtxStack.push(exprEvalContext);
        setExprEvalContext(exprEvalContext);
    }

    protected void setExprEvalContext(ExprEvalContext exprEvalContext) {
        // The store and the interpreter must hold the same context, because datum paths can be
        // resolved by either of them.
        interpreterStore.setExprEvalContext(exprEvalContext);
        exprInterpreter.setExprEvalContext(exprEvalContext);
    }

    protected void popExprEvalContext() {
        // Restoring the previous top lets a nested evaluation hand the outer expression its datum
        // back; with an empty stack both holders get null, and a pop without a matching push
        // throws Stack's EmptyStackException.
        exprEvalCtxStack.pop();
        if (!exprEvalCtxStack.isEmpty()) {
            ExprEvalContext exprEvalCtx = exprEvalCtxStack.peek();
            setExprEvalContext(exprEvalCtx);
        } else {
            setExprEvalContext(null);
        }
    }

    @Override
    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext) {
        // Errors from this overload are logged at ERROR severity.
        return evalExpr(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }

    protected DefaultELNodePrinter getELNodePrinter() {
        if (elNodePrinter == null) {
            // Built once with a two-space indent; here it is used only to print the expression in
            // the missing-value message.
            elNodePrinter = new DefaultELNodePrinter(new DefaultExternalNodePrinter("  "), "  ", false);
            elNodePrinter.setCustomOperators(new CustomOperatorsImpl(getExprLangContext()));
        }
        return elNodePrinter;
    }

    protected Object evalExprNode(ELNode exprNode, ExprEvalContext exprEvalContext) {
        // A plain path expression bypasses the expression interpreter and reads directly from
        // interpreterStore, which answers both "$" variables and datum paths.
        if (MqlUtils.isHPath(exprNode)) {
            ELNode hPathNode = MqlUtils.getHPathNode(exprNode);
            String path = hPathNode.getImage();
            // In an output-datum context only output paths can be read; an input path there is
            // rejected instead of being looked up.
            if (exprEvalContext.isOutputDatum()) {
                if (MqlUtils.isOutputPath(path)) {
                    return MqlInterpreterUtils.getValueForOutputPath(path, hPathNode, interpreterStore);
                } else {
                    throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.invalidExprEvalCtxtForInputPath", path));
                }
            }
            try {
                // An HPathNode carries a schema, so the value is adapted to that schema; other
                // path nodes are read with a null schema.
                if (hPathNode instanceof HPathNode) {
                    return interpreterStore.get(path, ((HPathNode) hPathNode).getMqlSchema());
                }
                return interpreterStore.get(path);
            } catch (HPathStoreException e) {
                // Store failures are converted into expression errors that carry the node's source
                // range, so the caller can report where the path occurs.
                throw new ExprInterpreterException(e.getMessage(), e, dslContent, hPathNode.getRange());
            } catch (DSLException e) {
                // The range is attached only when the node has one, and the original exception is
                // then rethrown.
                if (hPathNode.hasRange()) {
                    e.setRangeAndDslContent(hPathNode.getRange(), dslContent);
                }
                throw e;
            }
        }
        // Standard expression
        exprInterpreter.setModel(exprNode);
        return exprInterpreter.eval();
    }

    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel) {
        Object result = null;
        // The push happens before the try, so the finally pop always matches it, even when
        // logException rethrows.
        pushExprEvalContext(exprEvalContext);
        try {
            result = evalExprNode(exprNode, exprEvalContext);
        } catch (MissingValueException e) {
            // Warn: Expression has null or missing datum value
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            // A non-null severityLevel overrides the severity of the caught exception; with null,
            // the original severity is kept.
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // A missing value yields the MissingDatum marker, while other DSL errors yield null,
            // so callers can tell the two outcomes apart when logException does not throw.
            return MissingDatum.VALUE;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // Only reached when logException did not throw, that is, when the severity is below
            // the threshold.
            return null;
        } finally {
            popExprEvalContext();
        }
        return result;
    }

    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext) {
        // Errors from this overload are logged at ERROR severity.
        return evalExprAsBoolean(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }

    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel) {
        boolean result;
        pushExprEvalContext(exprEvalContext);
        try {
            // Unlike evalExpr, there is no direct path lookup here; every expression, including a
            // bare path, goes through the interpreter's boolean evaluation.
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.evalAsBoolean();
        } catch (MissingValueException e) {
            // Warn: Expression has null or missing datum value
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // Both a missing value and any other DSL error give false once logged, so a failing
            // condition counts as not satisfied unless the threshold makes logException throw.
            return false;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return false;
        } finally {
            popExprEvalContext();
        }
        return result;
    }

    @Override
    public String convertToPathIfPossible(ELNode exprNode, MqlDatum datum) {
        // The cheap structural test runs first, so expressions that can never become a path are
        // not visited.
        if (!canBeConvertedToHPathNode(exprNode)) {
            return null;
        }
        if (converter == null) {
            converter = new ELNodeToPathConverter(this, getExprLangContext());
        }
        // The datum is wrapped in a fresh context, which goes both to the converter and onto the
        // stack so that store lookups made during the conversion see this datum.
        ExprEvalContext exprEvalCtx = new ExprEvalContext(datum);
        converter.setExprEvalContext(exprEvalCtx);
        pushExprEvalContext(exprEvalCtx);
        ExprValue value = null;
        try {
            value = (ExprValue) exprNode.accept(converter);
        } catch (DSLException e) {
            // A conversion error means that no path can be produced; it is neither logged nor
            // rethrown, and the finally block still pops the context.
            return null;
        } finally {
            popExprEvalContext();
        }
        // Only a value that the converter turned into an HPathExprValue gives a path string; any
        // other value gives null.
        return (value instanceof HPathExprValue) ? ((HPathExprValue) value).getPath() : null;
    }

    protected boolean canBeConvertedToHPathNode(ELNode node) {
        // For example, a ROOT node whose single child is an HPATH returns true through the
        // recursive call, and a ROOT node with two children returns false.
        switch (node.getType()) {
        case HPATH:
            return true;
        case EXTERNAL:
            // An external node qualifies only when it is a path with predicates.
            return node instanceof HPathNodeWithPredicates;
        case ROOT:
            if (node.hasSingleChild()) {
                return canBeConvertedToHPathNode(node.getFirstChild());
            }
            return false;
        case FUNCTION_CALL:
            ExprLangFunction function = getFunction(node.getImage());
            // A function call qualifies only when the registered function declares HPathNode as
            // its result class; unknown functions give false.
            return function != null && HPathNode.class.equals(function.getResultClass());
        default:
            return false;
        }
    }

    public MqlSchema evalSchemaForExprNode(ELNode exprNode, InputSchemaContext inputSchemaContext) {
        // A new evaluator is built on each call; it visits the node tree with the given input
        // schema context and returns the resulting schema.
        MqlSchemaExpressionEvaluator exprSchemaEvaluator = new MqlSchemaExpressionEvaluator(this, inputSchemaContext);
        exprSchemaEvaluator.setDslContent(getDslContent());
        return (MqlSchema) exprNode.accept(exprSchemaEvaluator);
    }

    @Override
    public void clearUserVariables() {
        // Removes every user variable kind; values kept in the internal store are not touched.
        userVariables.clear();
    }

    /**
     * A global variable is immutable and holds its value in the store; a SET variable is mutable.
     */
    @Override
    public void clearScriptVariables() {
        // For example, a "$x" created by setGlobalVariable is immutable and stored, so it is kept,
        // while a SET variable "$y" and an immutable variable that has no stored value are
        // removed.
        userVariables.entrySet().removeIf(e -> e.getValue().isMutable() || !isGlobalVariable(e.getKey()));
    }

    @Override
    public CoreVariableManager getCoreVariableManager() {
        if (coreVariableManager == null) {
            // Created on first use and reused; its variables count as defined when user variables
            // are registered.
            coreVariableManager = new CoreVariableManager(this);
        }
        return coreVariableManager;
    }

    @Override
    public void registerMainFunction(MainFunction mainFunction) {
        // A new processor replaces the previous one on every call, even when init is skipped for
        // ISO functions, so getAggregationVariableManager then returns an uninitialised processor,
        // and it returns null before any registration.
        mainFuncPostBuildProcessor = new MainFunctionPostBuildProcessor(this);
        // Skips post processing for ISO functions
        if (!isIsoFunction(mainFunction)) {
            mainFuncPostBuildProcessor.init(mainFunction);
        }
    }

    protected boolean isIsoFunction(MainFunction function) {
        // Only a main function whose single child is an IsoFunction counts as ISO; other shapes
        // get post-processing.
        return function.hasSingleChild() && function.getSingleChild() instanceof IsoFunction;
    }

    @Override
    public AggregationVariableManager getAggregationVariableManager() {
        // Returns the processor set by the most recent registerMainFunction call.
        return mainFuncPostBuildProcessor;
    }

    @Override
    public void storeGlobalVariable(String variable, Object value) {
        // Goes through InterpreterStore.put, which rejects names that do not start with "$" or
        // that contain a dot.
        interpreterStore.put(variable, value);
    }

    /**
     * Tests the specified variable if it is global.
     * 
     * @param variable The name of the global variable
     * @return {@code true} if the specified variable name represents a global variable and {@code false} otherwise.
     * 
     */
    public boolean isGlobalVariable(String variable) {
        // Both conditions are required: a well-formed variable name that has been registered in
        // userVariables but has no stored value is not global.
        return isVariable(variable) && interpreterStore.getInternalStore().contains(variable);
    }

    @Override
    public Object getGlobalVariableValue(String variable) {
        // Only the name's shape is checked here, not whether the store actually holds a value for
        // it.
        if (isVariable(variable)) {
            return interpreterStore.getInternalStore().get(variable);
        }
        throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.notGlobalVariable", variable));
    }

    @Override
    public void registerImmutableVariable(String variable, ELNode elNode) {
        // Core variables count as already defined; redefining a SET variable and redefining any
        // other name produce different messages.
        if (isVariableAlreadyDefined(variable)) {
            if (isVariableMutable(variable)) {
                throw new MqlInterpreterException(Messages.getMessage(
                        "MqlInterpreterContext.mutableVariableCannotBeRedefined", variable));
            }
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
        }
        userVariables.put(variable, new ImmutableVariableSchema(variable, elNode));
    }

    @Override
    public void registerMutableVariable(String variable, SetNode setNode) {
        // Repeated SET statements on the same variable are allowed and keep the existing entry
        // with its accumulated schema; trying to SET an immutable, WITH or core variable throws.
        if (isVariableAlreadyDefined(variable)) {
            if (isVariableMutable(variable)) {
                return;
            }
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.immutableVariableCannotBeRedefined",
                    variable));
        }
        userVariables.put(variable, new MutableVariableSchema(variable));
    }

    @Override
    public void registerWithVariable(String variable, AbstractMqlFunction mqlFunction) {
        // Follows the same duplicate rules as registerImmutableVariable.
        if (isVariableAlreadyDefined(variable)) {
            if (isVariableMutable(variable)) {
                throw new MqlInterpreterException(Messages.getMessage(
                        "MqlInterpreterContext.mutableVariableCannotBeRedefined", variable));
            }
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
        }
        userVariables.put(variable, new WithVariableSchema(variable, mqlFunction));
    }

    private boolean isVariableAlreadyDefined(String variable) {
        // A name counts as defined if it is either a user variable or a variable known to the core
        // manager.
        return userVariables.containsKey(variable) || getCoreVariableManager().contains(variable);
    }

    private boolean isVariableMutable(String variable) {
        VariableSchema variableSchema = userVariables.get(variable);
        // Core variables are not held in userVariables, so they report as not mutable.
        return (variableSchema != null && variableSchema.isMutable());
    }

    @Override
    public Set<String> getUserVariables() {
        // A read-only view that reflects later registrations and removals.
        return Collections.unmodifiableSet(userVariables.keySet());
    }

    @Override
    public MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext) {
        // Index and depth core variables are always integers, and parent variables take their
        // schema from the core manager.
        if (getCoreVariableManager().isIndexVariable(variable) || getCoreVariableManager().isDepthVariable(variable)) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        } else if (getCoreVariableManager().isParentVariable(variable)) {
            return getCoreVariableManager().getParentVariableSchema(variable);
        } else {
            String varName = variable;
            int nextOpeningSqBracketIndex = variable.indexOf("[");
            // The check is greater than zero so that a name with no "[", or with "[" as its first
            // character, is used whole; for example "$arr[0]" becomes "$arr".
            if (nextOpeningSqBracketIndex > 0) {
                varName = variable.substring(0, nextOpeningSqBracketIndex);
            }
            MqlSchema varSchema = null;
            VariableSchema variableSchema = userVariables.get(varName);
            if (variableSchema != null) {
                // A SET variable has no schema until one of its assignments has been evaluated, so
                // it may give null here and end up as the unknown schema.
                if (variableSchema.isMutable()) {
                    MutableVariableSchema mutableVariableSchema = (MutableVariableSchema) variableSchema;
                    if (mutableVariableSchema.hasSchema()) {
                        varSchema = mutableVariableSchema.getSchema();
                    }
                } else {
                    ImmutableVariableSchema immutableVariableSchema = (ImmutableVariableSchema) variableSchema;
                    varSchema = immutableVariableSchema.getSchema(inputSchemaContext);
                }
            }
            // Resolve the item schema when the variable is used with an index path
            if (varSchema != null) {
                // The index path is applied only to known schemas: a known array has one level
                // unwrapped per bracket, while any other known schema used with an index path is a
                // schema error.
                if (nextOpeningSqBracketIndex > 0 && !MqlSchemaUtils.isUnknown(varSchema)) {
                    if (varSchema instanceof ArrayMqlSchema) {
                        varSchema = getItemOrValueSchema(varSchema, variable);
                    } else {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleVarPathAndSchema", varName,
                                MqlSchema.SchemaType.ARRAY));
                    }
                }
                return varSchema;
            }
            // Unregistered variables and variables whose schema cannot be found yet both give the
            // unknown schema, never null.
            return MqlSchemaConstants.getUnknownSchema();
        }
    }

    @Override
    public MqlSchema getVariableSchema(String variable, AbstractMqlFunction mqlFunction, InputSchemaContext inputSchemaContext) {
        // Only WITH variables are resolved against the given function; every other kind gives the
        // unknown schema.
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema instanceof WithVariableSchema) {
            return ((WithVariableSchema) variableSchema).getSchema(mqlFunction, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();

    }

    @Override
    public MqlSchema getVariableSchema(String variable, ELNode exprNode, InputSchemaContext inputSchemaContext) {
        // Only SET variables accumulate a schema from the assigned expression; every other kind
        // gives the unknown schema.
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema.isMutable()) {
            return ((MutableVariableSchema) variableSchema).getSchema(exprNode, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();
    }

    @Override
    public MqlSchema getVariableSchema(String variable, MqlSchema containerMqlSchema, ELNode exprNode,
            InputSchemaContext inputSchemaContext) {
        // Passes the enclosing array or record schema so that the mutable variable's schema can
        // take the container's shape.
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema.isMutable()) {
            return ((MutableVariableSchema) variableSchema).getSchema(containerMqlSchema, exprNode, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();
    }

    protected MqlSchema getItemOrValueSchema(MqlSchema arraySchema, String arrayPath) {
        MqlSchema schema = arraySchema;
        String path = arrayPath;
        // Each "[" unwraps one level and the path is then cut just after it; for example
        // "$m[1][2]" unwraps twice, leaving "1][2]" and then "2]", and the loop stops early if a
        // level has no item schema.
        for (int nextOpeningSqBracketIndex = path.indexOf("["); nextOpeningSqBracketIndex > 0 && schema != null; nextOpeningSqBracketIndex = path
                .indexOf("[")) {
            schema = MqlSchemaUtils.getItemOrValueSchema(schema);
            path = path.substring(nextOpeningSqBracketIndex + 1);
        }
        return schema;
    }

    @Override
    public ExprLangFunction getFunction(String functionName) {
        // Unknown names give null instead of throwing.
        if (functions.isDefinedFunction(functionName)) {
            return functions.getFunction(functionName);
        }
        return null;
    }

    @Override
    public boolean isAggregationFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                return ((QueryLangFunction) function).isAggregation(argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return false;
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode functionNode) {
        // Undefined functions give null, plain functions give STANDARD, and a QueryLangFunction
        // decides from its argument nodes.
        QueryLangFunction.FunctionType funcType = null;
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            funcType = QueryLangFunction.FunctionType.STANDARD;
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                funcType = ((QueryLangFunction) function).getFunctionType(argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return funcType;
    }

    @Override
    public DsqlAnnotationDef getAnnotationDef(String annotationName) {
        return getAnnotationRegistry().getAnnotation(annotationName);
    }

    private boolean isVariable(String path) {
        // For example "$x" and "$x[0]" count as variables, while "$x.y" and "x" do not.
        return path.startsWith("$") && path.indexOf(".") < 0;
    }

    /**
     * Implementation of the MqlPathStore interface.
     * <p>
     * This class is used as an interface with the expression interpreter and used to get and store runtime information.
     * Path associated with variables can be stored. If a variable is defined as the name of an input datum field, a value can be
     * provided for the path of this variable. For µUDF instance, path associated with its argument are temporary paths containing
     * the value of the argument transmitted. For global variable used to extract tokens, the tokens are stored.
     * </p>
     */
    public class InterpreterStore implements MqlPathStore {

        /**
         * Holds variable values only; datum values are never written here.
         */
        private HPathStore internalStore;
        /**
         * Installed by the outer context's push and pop, so it always matches the top of the
         * evaluation stack.
         */
        private ExprEvalContext exprEvalContext;

        public InterpreterStore(HPathStore internalStore) {
            this.internalStore = initInternalStore(internalStore);
        }

        private HPathStore initInternalStore(HPathStore internalStore) {
            // A null store passed in is replaced by a DselHPathStore, so internalStore is never
            // null.
            return (internalStore == null) ? new DselHPathStore() : internalStore;
        }

        public void setExprEvalContext(ExprEvalContext exprEvalContext) {
            this.exprEvalContext = exprEvalContext;
        }

        @Override
        public Object put(String path, Object value) {
            // Only variable-shaped names can be written; a datum path such as "$a.b" or "name" is
            // rejected.
            if (!isVariable(path)) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.storeVariable"));
            }
            return internalStore.put(path, value);
        }

        protected HPathStore getInternalStore() {
            return internalStore;
        }

        public Object internalGet(String path) {
            // Reads only the internal store, without the datum fallback done by get.
            return internalStore.get(path);
        }

        @Override
        public boolean contains(String path) {
            // Checks the internal store only, so datum paths are not reported as contained.
            return internalStore.contains(path);
        }

        @Override
        public Object get(String path) {
            return get(path, null);
        }

        @Override
        public Object get(String path, MqlSchema mqlSchema) throws HPathStoreException {
            try {
                // A stored variable wins over the datum; a "$" name with no stored value falls
                // through to a datum lookup.
                if (isVariable(path) && internalStore.contains(path)) { // Variable
                    return internalStore.get(path);
                }
                // Input datum path
                if (!exprEvalContext.hasDatum()) {
                    throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.nullDatum", path));
                }
                Object value = null;
                try {
                    // The context's search policy and stream information decide how the path is
                    // located in the datum.
                    value = exprEvalContext.getDatum().get(path, exprEvalContext.getPathSearchPolicy(),
                            exprEvalContext.getStreamInfo());
                } catch (MissingValueException e) {
                    // not found
                    return MissingDatum.VALUE;
                }
                // The raw value is converted through the datum adapter, using a schema derived
                // from the value when the given one is unknown.
                return adaptToMql(value, mqlSchema);
            } catch (MqlUnknownPathException e1) {
                // Rethrow the exception
                throw e1;
            } catch (RuntimeException e) {
                throw new HPathStoreException(e.getMessage(), e);
            }
        }

        @Override
        public Object remove(String path) {
            return internalStore.remove(path);
        }

        @Override
        public void clear() {
            // Empties the stored variable values, which changes what isGlobalVariable and
            // clearScriptVariables see afterwards.
            internalStore.clear();
        }

        @Override
        public void mark() {
            // Both mark and reset are passed to the internal store and leave the evaluation
            // context untouched.
            internalStore.mark();
        }

        @Override
        public void reset() {
            internalStore.reset();
        }

    }

    /**
     * Holds a variable's name and the schema cached for it; the schema stays null until a subclass
     * computes one.
     */
    private abstract class VariableSchema {

        private String variable;
        private MqlSchema schema;

        public VariableSchema(String variable) {
            this.variable = variable;
        }

        public abstract boolean isMutable();

        /**
         * @return the variable
         */
        public String getVariable() {
            return variable;
        }

        public boolean hasSchema() {
            // A null schema means that nothing has been computed yet; an unknown schema still
            // counts as present.
            return schema != null;
        }

        /**
         * @return the schema
         */
        public MqlSchema getSchema() {
            return schema;
        }

        /**
         * @return the schema
         */
        protected final MqlSchema getMqlSchema() {
            return schema;
        }

        /**
         * @param mqlSchema the schema to set
         */
        protected final void setMqlSchema(MqlSchema mqlSchema) {
            this.schema = mqlSchema;
        }

        protected boolean checkRecursion(ELNode elNode, boolean fatal) {
            // The ALL policy makes the visitor enter every branch of conditional expressions, and
            // a variable node counts as true only when its image equals this variable's exact
            // name.
            BaseBooleanExprModelVisitor checkVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

                @Override
                public Boolean visitVariable(ELNode variableNode) {
                    return variableNode.getImage().equals(getVariable());
                }
            };
            // When the tree refers to the variable itself, fatal mode throws a fatal exception;
            // otherwise the method returns true and the caller skips evaluation.
            if (((Boolean) elNode.accept((ExprModelVisitor) checkVisitor)).booleanValue()) {
                if (fatal) {
                    MqlInterpreterException e = new MqlInterpreterException(Messages.getMessage(
                            "MqlInterpreterContext.recursivityInVariableDef", variable));
                    e.setFatal();
                    throw e;
                }
                return true;
            }
            return false;
        }

        protected MqlSchema evaluateSchema(ELNode elNode, InputSchemaContext inputSchemaContext) {
            // A new evaluator bound to the outer context and its current DSL content, used for the
            // expression assigned to this variable.
            MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(BaseMqlInterpreterContext.this,
                    inputSchemaContext);
            evaluator.setDslContent(dslContent);
            return (MqlSchema) elNode.accept(evaluator);
        }

    }

    /**
     * The schema accumulates over successive SET assignments, each one refining or merging the
     * schema cached so far.
     */
    private class MutableVariableSchema extends VariableSchema {

        public MutableVariableSchema(String variable) {
            super(variable);
        }

        @Override
        public boolean isMutable() {
            return true;
        }

        private MqlSchema evaluateValueSchema(ELNode elNode, InputSchemaContext inputSchemaContext, MqlSchema oldSchema) {
            MqlSchema valueSchema = null;
            // No schema is produced without an input schema context and an expression; a
            // self-reference is fatal only for the first assignment, so a later assignment such as
            // "$v = $v + 1" is skipped and the earlier schema is kept.
            if (inputSchemaContext != null && elNode != null && !checkRecursion(elNode, (oldSchema == null))) {
                valueSchema = evaluateSchema(elNode, inputSchemaContext);
            }
            return valueSchema;
        }

        public MqlSchema getSchema(ELNode elNode, InputSchemaContext inputSchemaContext) {
            MqlSchema oldSchema = getMqlSchema();
            MqlSchema newSchema = evaluateValueSchema(elNode, inputSchemaContext, oldSchema);
            // For the first assignment the new schema is taken as is; when both schemas are known
            // they are merged and the result is kept only if it is known; a known schema replaces
            // an unknown one; an unknown new schema never overwrites a known old one.
            if (newSchema != null) {
                if (oldSchema == null) {
                    setMqlSchema(newSchema);
                } else if (!newSchema.isUnknown() && !oldSchema.isUnknown()) {
                    MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                    MqlSchema mergedSchema = mergeStrategy.merge(oldSchema, newSchema, true);
                    if (mergedSchema != null && !mergedSchema.isUnknown()) {
                        setMqlSchema(mergedSchema);
                    }
                } else if (oldSchema.isUnknown()) {
                    setMqlSchema(newSchema);
                }
            }
            return getMqlSchema();
        }

        /**
         * The mutable variable is used in the array $array1: [ $$ ]. $$ schema must be merged in the $array1 schema for
         * the array and item and value.
         * 
         */
        public MqlSchema getSchema(MqlSchema containerMqlSchema, ELNode elNode, InputSchemaContext inputSchemaContext) {
            // Without a container this is a plain assignment and is handled by the two-argument
            // form.
            if (containerMqlSchema == null) {
                return getSchema(elNode, inputSchemaContext);
            }
            MqlSchema variableSchema = getMqlSchema();
            MqlSchema valueSchema = evaluateValueSchema(elNode, inputSchemaContext, variableSchema);
            if (valueSchema != null) {
                // In the first assignment inside an array container, the container receives the
                // value schema as its item schema and becomes the variable's schema; the container
                // object itself is changed.
                if (variableSchema == null && containerMqlSchema instanceof ArrayMqlSchema) {
                    // should be a list
                    ((ArrayMqlSchema) containerMqlSchema).setItemSchema(valueSchema);
                    setMqlSchema(containerMqlSchema);
                } else if (variableSchema == null && containerMqlSchema instanceof RecordMqlSchema) {
                    // should be a map and modeled in schema as an ArrayMqlSchema
                    ((RecordMqlSchema) containerMqlSchema).addField(new MqlSchemaField("value", "value", valueSchema));
                    ArrayMqlSchema mapSchema = new ArrayMqlSchema();
                    mapSchema.setItemSchema(containerMqlSchema);
                    mapSchema.setMapEntries(true);
                    setMqlSchema(mapSchema);
                } else if (variableSchema instanceof ArrayMqlSchema) {
                    ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) variableSchema;
                    // Later assignments merge into the existing shape: into the item schema of a
                    // list, or into the "value" field of a map-entry record; any other combination
                    // of container and existing schema leaves the schema unchanged.
                    if (containerMqlSchema instanceof ArrayMqlSchema && !arrayMqlSchema.isMapEntries()) {
                        MqlSchema itemSchema = variableSchema.getItemSchema();
                        // As in the plain case, unknown value schemas never replace a known item
                        // schema.
                        if (!valueSchema.isUnknown() && !itemSchema.isUnknown()) {
                            MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                            MqlSchema mergedSchema = mergeStrategy.merge(itemSchema, valueSchema, true);
                            arrayMqlSchema.setItemSchema(mergedSchema);
                        } else if (!valueSchema.isUnknown()) {
                            arrayMqlSchema.setItemSchema(valueSchema);
                        }
                    } else if (containerMqlSchema instanceof RecordMqlSchema && arrayMqlSchema.isMapEntries()) {
                        RecordMqlSchema mapSchema = (RecordMqlSchema) variableSchema.getItemSchema();
                        MqlSchemaField field = mapSchema.getField("value");
                        MqlSchema fieldSchema = field.getSchema();
                        if (!valueSchema.isUnknown() && !fieldSchema.isUnknown()) {
                            MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                            MqlSchema mergedSchema = mergeStrategy.merge(fieldSchema, valueSchema, true);
                            field.setSchema(mergedSchema);
                        } else if (!valueSchema.isUnknown()) {
                            field.setSchema(valueSchema);
                        }
                    }
                }
            }
            return getMqlSchema();
        }

    }

    /**
     * The schema comes from the bound WITH function instead of from an expression, so the parent's
     * node is null and its lazy evaluation never runs.
     */
    private class WithVariableSchema extends ImmutableVariableSchema {

        private AbstractMqlFunction mqlFunction;

        public WithVariableSchema(String variable, AbstractMqlFunction mqlFunction) {
            super(variable, null);
            this.mqlFunction = mqlFunction;
        }

        @Override
        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            // Uses the function given at registration time.
            return getSchema(mqlFunction, inputSchemaContext);
        }

        public MqlSchema getSchema(AbstractMqlFunction mqlFunction, InputSchemaContext inputSchemaContext) {
            MqlSchema mqlSchema = getMqlSchema();
            // Once a schema is cached the function argument is ignored; if the builder returns
            // null nothing is cached, and the next call builds it again.
            if (mqlSchema == null && inputSchemaContext != null && mqlFunction != null) {
                MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(BaseMqlInterpreterContext.this,
                        inputSchemaContext);
                mqlSchema = mqlFunction.accept(builder);
                setMqlSchema(mqlSchema);
            }
            return mqlSchema;
        }

    }

    /**
     * The schema is computed once from the defining expression and then reused.
     */
    private class ImmutableVariableSchema extends VariableSchema {

        private ELNode elNode;

        public ImmutableVariableSchema(String variable, ELNode elNode) {
            super(variable);
            this.elNode = elNode;
        }

        @Override
        public boolean isMutable() {
            return false;
        }

        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            // Without an input schema context or an expression, the cached value is returned as
            // is, which may still be null.
            if (!hasSchema() && inputSchemaContext != null && elNode != null) {
                // The self-reference check here is always fatal, because an immutable variable has
                // no earlier value to fall back on.
                checkRecursion(elNode, true);
                MqlSchema schema = evaluateSchema(elNode, inputSchemaContext);
                setMqlSchema(schema);
            }
            return getMqlSchema();
        }

    }

    @Override
    public void setGlobalVariable(String varName, Object value) {
        // An unregistered name is registered as immutable only when its value can be expressed as
        // a literal; for other value types the call returns without storing anything.
        if (!userVariables.containsKey(varName)) {
            ELNode elNode = toGlobalVariableLiteral(value);
            if (elNode == null) {
                return;
            }
            // This throws if the name belongs to a core variable.
            registerImmutableVariable(varName, elNode);
        }
        // An already registered name of any kind only gets its stored value replaced.
        storeGlobalVariable(varName, value);
    }

    private ELNode toGlobalVariableLiteral(Object value) {
        if (value instanceof String) {
            // The string is escaped and wrapped in single quotes, so its schema evaluates as a
            // string literal.
            String escaped = DslEscapeUtils.escape((String) value);
            return new ELNode(ELNodeType.STRING_LITERAL, "'" + escaped + "'");
        }
        if (value instanceof Integer) {
            return new ELNode(ELNodeType.INTEGER_LITERAL, Integer.toString(((Integer) value).intValue()));
        }
        // Only String and Integer values are supported; anything else gives null, which makes
        // setGlobalVariable skip the value.
        return null;
    }

    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception) {
        return addStatusItem(severityLevel, message, range, elementPath, exception, false);
    }

    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception, boolean force) {
        // Returns whether the execution status produced an item for this entry.
        return executionStatus.addItem(severityLevel, message, range, elementPath, exception, force) != null;
    }

    /**
     * The item is always recorded first, and fatal items are forced in even past the status size
     * limit. The exception is then rethrown as an interpreter exception of the same severity when
     * its severity reaches the threshold, so a fatal one is not recorded again by the function
     * builder. With the default FATAL threshold, only fatal items stop execution.
     */
    @Override
    public void logException(DSLException e) {
        // Outside any output element, the element path is null instead of an empty string.
        String elementPath = elementStack.isEmpty() ? null : getCurrentOutputElementPath();
        e.setElementPath(elementPath);
        addStatusItem(e.getSeverityLevel(), e.getMessage(), e.getRange(), elementPath, e, e.getSeverityLevel().isFatal());
        if (e.getSeverityLevel().isGreaterOrEqualsTo(getSeverityThreshold())) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, e.getDslContent(), e.getRange());
            ex.updateSeverityLevel(e.getSeverityLevel());
            throw ex;
        }
    }

    @Override
    public String getCurrentOutputElementPath() {
        // For example, with output name "out" and elements "a" then "b" pushed, the result is
        // "out.a.b"; without an output name it is "a.b"; with only the name it is "out".
        StringBuilder buf = new StringBuilder();
        // A Stack iterates from the bottom, so the outermost element comes first.
        Iterator<String> value = elementStack.iterator();
        boolean first = true;
        if (hasOutputName()) {
            buf.append(getOutputName());
            first = false;
        }
        while (value.hasNext()) {
            if (!first) {
                buf.append(".");
            }
            buf.append(value.next());
            first = false;
        }
        return buf.toString();
    }

    @Override
    public void enterOutputElement(String elementName) {
        // Each enter must be matched by exitOutputElement, or later paths keep the stale element.
        elementStack.push(elementName);
    }

    @Override
    public void exitOutputElement() {
        // An unbalanced exit is treated as fatal instead of being ignored.
        if (elementStack.isEmpty()) {
            MqlInterpreterException e = new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.outputElementStackEmpty"));
            e.setFatal();
            throw e;
        }
        elementStack.pop();
    }

    public MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema) {
        MqlSchema schema = mqlSchema;
        // Only an unknown schema is replaced by one derived from the value, which may itself be
        // null; a null schema stays null and a known schema is used unchanged.
        if (schema != null && schema.getSchemaType().isUnknown()) { // try to derive from the value
            schema = getMqlSchemaForValue(value);
        }
        return schema;
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema) {
        // The missing-value marker is returned unchanged and never reaches the adapter, in this
        // method and in the three variants below.
        if (MissingDatum.isMissingValue(value)) {
            return value;
        }
        return getDatumConfig().getDatumAdapter().adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }

    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) {
        if (MissingDatum.isMissingValue(value)) {
            return value;
        }
        // Same as the two-argument form, with the strict flag passed through to the adapter.
        return getDatumConfig().getDatumAdapter().adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        if (MissingDatum.isMissingValue(value)) {
            return value;
        }
        // The reverse conversion, from MQL values back to the datum's representation, with the
        // same schema derivation.
        return getDatumConfig().getDatumAdapter().adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) {
        if (MissingDatum.isMissingValue(value)) {
            return value;
        }
        return getDatumConfig().getDatumAdapter().adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }

    @Override
    public void info(String message, boolean force) {
        // Informational items carry no range, element path or exception.
        addStatusItem(SeverityLevel.INFO, message, null, null, null, force);
    }

    @Override
    public void warn(String message, Range range, boolean force) {
        addStatusItem(SeverityLevel.WARN, message, range, null, null, force);
    }

    @Override
    public void fatal(DSLException exception) {
        // With severity forced to FATAL, the item is recorded even past the size limit, and it is
        // rethrown for any threshold at or below FATAL.
        exception.updateSeverityLevel(SeverityLevel.FATAL);
        logException(exception);
    }

    @Override
    public void setProgressMonitor(ProgressMonitor pm) {
        this.progressMonitor = pm;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    @Override
    public void setSeverityThreshold(SeverityLevel threshold) {
        this.severityThreshold = threshold;
    }

    @Override
    public SeverityLevel getSeverityThreshold() {
        return severityThreshold;
    }

    @Override
    public void setExecutionStatusLimitSize(int limit) {
        executionStatus.setLimitSize(limit);
    }

    @Override
    public int getExecutionStatusLimitSize() {
        return executionStatus.getLimitSize();
    }

    @Override
    public boolean executionStatusLimitSizeHasBeenReached() {
        return executionStatus.isLimitSizeReached();
    }

    @Override
    public MqlExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    @Override
    public void clearExecutionStatus() {
        executionStatus.clear();
    }

    public boolean isFastPathEnabled() {
        // Fast path is on by default when no interpreter config has been set.
        return interpreterConfig != null ? interpreterConfig.isFastPathEnabled() : true;
    }

    @Override
    public FastPathCache getFastPathCache() {
        if (fastPathCache == null) {
            // Created once and shared for the lifetime of this context.
            fastPathCache = new FastPathCache();
        }
        return fastPathCache;
    }

    protected ParameterizedWith getOrCreateParameterizedWith(String name) {
        if (parameterizedWithCache == null) {
            parameterizedWithCache = new HashMap<>();
        }
        // Names are lower-cased with the default locale, so "MyWith" and "mywith" share one entry.
        ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
        if (parameterizedWith == null) {
            parameterizedWith = new ParameterizedWith();
            parameterizedWithCache.put(name.toLowerCase(), parameterizedWith);
        }
        return parameterizedWith;
    }

    @Override
    public void registerParameterizedWithFunction(String name, MainFunction function) {
        // The function and the node for one name may be registered in either order; both end up in
        // the same entry.
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        parameterizedWith.setFunction(function);
    }

    @Override
    public void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {
        String name = parameterizedWithNode.getMethodName();
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        // Each setup reserves a new schema id from the registry; registering a node again under
        // the same name replaces its content, parameters and id.
        parameterizedWith.setup(parameterizedWithNode, getMqlSchemaRegistry().reserveId());
    }

    @Override
    public Set<String> getRegisteredParameterizedWithNames() {
        // Gives null, not an empty set, before any registration.
        return parameterizedWithCache != null ? Collections.unmodifiableSet(parameterizedWithCache.keySet()) : null;
    }

    @Override
    public ConditionalAssignHolder getParameterizedWithContent(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getContent() : null;
        }
        return null;
    }

    @Override
    public MainFunction getParameterizedWithFunction(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getFunction() : null;
        }
        return null;
    }

    @Override
    public String[] getParameterizedWithParameters(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getParameters() : null;
        }
        return null;
    }

    @Override
    public String getParameterizedWithMqlSchemaId(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null;
        }
        return null;
    }

    @Override
    public MqlSchema getParameterizedWithMqlSchema(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            // The schema is looked up in the registry by the reserved id; it is null when no node
            // was registered for the name.
            String mqlSchemaId = parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null;
            if (mqlSchemaId != null) {
                return getMqlSchemaRegistry().get(mqlSchemaId);
            }
        }
        return null;
    }

    @Override
    public void setParameterizedExpressionRecursive(String name, boolean recursive) {
        // Unknown names are ignored without error.
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            if (parameterizedWith != null) {
                parameterizedWith.setRecursive(recursive);
            }
        }
    }

    @Override
    public boolean isParameterizedExpressionRecursive(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            // Unknown names count as not recursive.
            return parameterizedWith != null ? parameterizedWith.isRecursive() : false;
        }
        return false;
    }

    /**
     * One entry per lower-cased name: setup fills the content, parameter names and schema id,
     * while setFunction is set separately.
     */
    private static class ParameterizedWith {

        private String[] parameters;
        private ConditionalAssignHolder paramWithContent;
        private MainFunction paramWithFunction;
        private String mqlSchemaId;
        private boolean recursive;

        public ParameterizedWith() {
        }

        public void setup(ParameterizedWithNode paramWithNode, String mqlSchemaId) {
            this.paramWithContent = paramWithNode;
            this.parameters = initParameters(paramWithNode);
            this.mqlSchemaId = mqlSchemaId;
        }

        private String[] initParameters(ParameterizedWithNode paramWithNode) {
            // Parameter names are taken from the node's parameter images in declaration order, for
            // example two parameters give a two-element array.
            String[] params = new String[paramWithNode.getNbrOfParameters()];
            for (int i = 0; i < params.length; i++) {
                params[i] = paramWithNode.getParameterNode(i).getImage();
            }
            return params;
        }

        public String[] getParameters() {
            return parameters;
        }

        public MainFunction getFunction() {
            return paramWithFunction;
        }

        public void setFunction(MainFunction paramWithFunction) {
            this.paramWithFunction = paramWithFunction;
        }

        public ConditionalAssignHolder getContent() {
            return paramWithContent;
        }

        public String getMqlSchemaId() {
            return mqlSchemaId;
        }

        public boolean isRecursive() {
            return recursive;
        }

        public void setRecursive(boolean recursive) {
            this.recursive = recursive;
        }

    }

}
