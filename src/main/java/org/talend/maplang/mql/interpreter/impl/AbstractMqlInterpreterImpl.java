/*
 * Base interpreter that keeps a script, an input, optional input and output schemas and an output
 * name, and turns them into a result through lazily built, cached pieces: the parsed model, the
 * input datum, the interpreter context, the function builder and the root function. Each setter
 * clears only the cached pieces that depend on what it changed, so the next evaluation rebuilds
 * just those. compileAndEvalAsDatum drives the run in a fixed order: context, version log, model,
 * input datum, builder, root function, then apply, with cancel checks between. Subclasses supply
 * the input datum, the context, the function builder and self().
 */
package org.talend.maplang.mql.interpreter.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.datum.FastPathCache;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.EmptyMqlScriptException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * T is the concrete interpreter type, so the fluent setters return it through self() and callers
 * can keep chaining subclass methods.
 */
public abstract class AbstractMqlInterpreterImpl<T extends MqlInterpreter<T>> implements MqlInterpreter<T> {

    private static final String VERSION_FILE_NAME = "/version.properties"; //$NON-NLS-1$

    private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

    /**
     * The same object the interpreter context exposes, so clearing that context's store and cache
     * also clears this one.
     */
    private ExprLangContext exprLangContext = null;

    protected MqlSchema inputMqlSchema = null;

    protected MqlSchema outputMqlSchema = null;

    /**
     * The script is held in one of three forms, string, stream or reader; hasScript treats any
     * non-null one as present, and buildMqlModel reads them in that order of preference.
     */
    private String script = null;

    private InputStream scriptInputStream = null;

    private String scriptEncoding = DEFAULT_ENCODING;

    private Reader scriptReader = null;

    /**
     * Either parsed lazily from the script or supplied directly by setScriptModel, in which case
     * no script source is kept at all.
     */
    private ScriptNode mqlModel = null;

    private String inputName = null;

    /**
     * Cached escaped form of inputName, reset to null by setInputName so getInputName recomputes
     * it.
     */
    private String validInputName = null;

    private String outputName = null;

    private String validOutputName = null;

    private InputStream inputStream = null;

    private String inputEncoding = DEFAULT_ENCODING;

    /**
     * Null until getOrCreateMqlInterpreterContext creates it, unless it was handed to the
     * constructor.
     */
    private MqlInterpreterContext mqlInterpreterContext = null;

    private MqlFunctionBuilder mqlFunctionBuilder = null;

    private MqlSingleFunction rootMqlFunction = null;

    /**
     * Cached so repeated evaluations reuse the same datum until the input or the input schema
     * changes.
     */
    private MqlDatum inputDatum = null;

    /**
     * With only an expression context, the interpreter context is created later on demand, through
     * the subclass, from this same expression context.
     */
    protected AbstractMqlInterpreterImpl(ExprLangContext exprLangContext) {
        this.exprLangContext = exprLangContext;
    }

    /**
     * Both fields share one expression context, which is why clearInterpreterContext reaches the
     * store and cache through the interpreter context.
     */
    protected AbstractMqlInterpreterImpl(MqlInterpreterContext mqlInterpreterContext) {
        this.mqlInterpreterContext = mqlInterpreterContext;
        this.exprLangContext = mqlInterpreterContext.getExprLangContext();
    }

    @Override
    public MqlInterpreterContext getContext() {
        // Reading the context creates it on first call through the subclass factory.
        return getOrCreateMqlInterpreterContext();
    }

    protected ExprLangContext getExprLangContext() {
        return exprLangContext;
    }

    protected void clearScript() {
        script = null;
        scriptInputStream = null;
        scriptReader = null;
    }

    protected void clearMqlModel() {
        mqlModel = null;
    }

    protected void clearRootMqlFunction() {
        rootMqlFunction = null;
        mqlFunctionBuilder = null;
    }

    /**
     * clearAll goes only to the core variable manager: script changes pass true, input changes
     * pass false. Nothing happens when no context exists yet, and the fast path cache is optional.
     */
    protected void clearInterpreterContext(boolean clearAll) {
        if (mqlInterpreterContext != null) {
            mqlInterpreterContext.getExprLangContext().getStore().clear();
            mqlInterpreterContext.getExprLangContext().getCache().clear();
            mqlInterpreterContext.getCoreVariableManager().clear(clearAll);
            mqlInterpreterContext.clearExecutionStatus();
            mqlInterpreterContext.clearUserVariables();
            FastPathCache fastPathCache = mqlInterpreterContext.getFastPathCache();
            if (fastPathCache != null) {
                fastPathCache.clear();
            }
        }
    }

    /**
     * A new script invalidates everything derived from the old one. Callers run this before
     * storing the new value, because clearScript would otherwise wipe it.
     */
    protected void onScriptChanged() {
        clearScript();
        clearMqlModel();
        clearRootMqlFunction();
        clearInterpreterContext(true);
    }

    /**
     * The input encoding goes back to the default, which the two-argument setInput uses. The root
     * function is built for the input name and schema, so it is dropped too.
     */
    protected void clearInput() {
        inputName = null;
        validInputName = null;
        inputDatum = null;
        inputStream = null;
        inputEncoding = DEFAULT_ENCODING;
        clearRootMqlFunction();
        // Passes false for a lighter reset than a script change, and leaves the parsed model in
        // place so one script can be run against successive inputs.
        clearInterpreterContext(false);
    }

    /**
     * The input datum is read against the input schema and the root function is built for it, so
     * both are dropped when an input schema is set.
     */
    protected void onInputSchemaChanged() {
        inputDatum = null;
        clearRootMqlFunction();
    }

    @Override
    public MqlInterpreter<T> setInputMqlSchema(MqlSchema mqlSchema) {
        inputMqlSchema = mqlSchema;
        onInputSchemaChanged();
        return self();
    }

    @Override
    public MqlSchema getInputMqlSchema() {
        return inputMqlSchema;
    }

    @Override
    public MqlInterpreter<T> setOutputMqlSchema(MqlSchema mqlSchema) {
        outputMqlSchema = mqlSchema;
        // An output schema change only invalidates the root function; the model and the input
        // datum stay cached.
        clearRootMqlFunction();
        return self();
    }

    @Override
    public MqlSchema getOutputMqlSchema() {
        // An explicit schema wins; otherwise it comes from the root function if one has already
        // been built, and null is returned rather than triggering a build. The cast relies on the
        // builder producing AbstractMqlFunction instances.
        if (outputMqlSchema != null) {
            return outputMqlSchema;
        } else {
            MqlSingleFunction rootMqlFunc = getRootMqlFunction();
            if (rootMqlFunc != null) {
                return ((AbstractMqlFunction) rootMqlFunc).getOutputMqlSchema();
            }
        }
        return null;
    }

    @Override
    public T setScript(String script) {
        // onScriptChanged must come first since it nulls the script fields.
        onScriptChanged();
        this.script = script;
        return self();
    }

    @Override
    public T setScript(InputStream inputStream) {
        return setScript(inputStream, DEFAULT_ENCODING);
    }

    @Override
    public T setScript(InputStream inputStream, String encoding) {
        onScriptChanged();
        scriptInputStream = inputStream;
        scriptEncoding = encoding;
        return self();
    }

    @Override
    public T setScript(Reader reader) {
        onScriptChanged();
        scriptReader = reader;
        return self();
    }

    @Override
    public T setScriptModel(ScriptNode model) {
        onScriptChanged();
        // After this, hasScript is false but hasScriptModel is true, so checkForEval passes and
        // getOrBuildMqlModel returns the model without parsing.
        mqlModel = model;
        return self();
    }

    protected void setInputName(String name) {
        inputName = name;
        validInputName = null;
    }

    protected String getInputName() {
        if (validInputName == null) {
            // Escaped once, then reused until setInputName resets the cache.
            validInputName = DslEscapeUtils.escapeFieldName(inputName);
        }
        return validInputName;
    }

    @Override
    public T setOutputName(String name) {
        outputName = name;
        validOutputName = null;
        return self();
    }

    protected String getOutputName() {
        // A null output name returns null without escaping; since nothing is cached in that case,
        // each call checks again.
        if (validOutputName == null && outputName != null) {
            validOutputName = DslEscapeUtils.escapeFieldName(outputName);
        }
        return validOutputName;
    }

    @Override
    public T setInput(String name, InputStream inputStream) {
        // clearInput runs before setInputName because it nulls the name and resets the encoding to
        // the default.
        clearInput();
        setInputName(name);
        this.inputStream = inputStream;
        return self();
    }

    @Override
    public T setInput(String name, InputStream inputStream, String encoding) {
        clearInput();
        setInputName(name);
        this.inputStream = inputStream;
        // Overrides the default encoding that clearInput just restored.
        this.inputEncoding = encoding;
        return self();
    }

    protected boolean hasInputStream() {
        return inputStream != null;
    }

    protected InputStream getInputStream() {
        return inputStream;
    }

    protected String getInputEncoding() {
        return inputEncoding;
    }

    /**
     * Parse errors are handed to fatal on the context field directly; in compileAndEvalAsDatum
     * that field is already set because the context is created earlier in the same method. If
     * fatal returns, null is returned and the next call tries to parse again.
     */
    protected ScriptNode getOrBuildMqlModel() {
        if (mqlModel == null) {
            try {
                mqlModel = buildMqlModel();
            } catch (DSLException e) {
                mqlInterpreterContext.fatal(e);
            }
        }
        return mqlModel;
    }

    protected boolean hasScript() {
        return ((script != null) || (scriptInputStream != null) || (scriptReader != null));
    }

    protected boolean hasScriptModel() {
        return (mqlModel != null);
    }

    /**
     * String wins over stream, stream over reader, matching how the setters leave only one of them
     * set after onScriptChanged.
     */
    protected ScriptNode buildMqlModel() {
        if (!hasScript()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noMqlScript"));
        }
        // Getting the parser may create the interpreter context.
        MqlParser parser = getOrCreateMqlInterpreterContext().getParser();
        String mqlScript = null;
        if (script != null) {
            //Script is string
            mqlScript = script;
        } else if (scriptInputStream != null) {
            //Script is stream
            mqlScript = readerToString(streamToReader(scriptInputStream, scriptEncoding));
        } else {
            //Script is reader
            mqlScript = readerToString(scriptReader);
        }
        return parser.parse(mqlScript);
    }

    /**
     * Reads in 8192-char chunks until read returns -1; for 20,000 chars that is reads of 8192,
     * 8192 and 3616. The reader is always closed here, including a caller-supplied one, and a
     * close failure thrown from finally replaces any read error.
     */
    protected String readerToString(Reader reader) {
        StringBuilder buffer = new StringBuilder();
        try {
            char[] arr = new char[8 * 1024];
            int numCharsRead;
            while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1) {
                buffer.append(arr, 0, numCharsRead);
            }
        } catch (IOException e) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.readerToStringError"), e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.readerToStringError"), e);
            }
        }
        return buffer.toString();
    }

    protected Reader streamToReader(InputStream inputStream, String encoding) {
        try {
            // An unknown encoding name raises UnsupportedEncodingException, an IOException, which
            // is wrapped.
            return new InputStreamReader(inputStream, encoding);
        } catch (IOException e) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.streamToReaderError"), e);
        }
    }

    protected boolean hasInput() {
        return (inputStream != null);
    }

    protected MqlDatum getOrCreateInputDatum() {
        if (inputDatum == null) {
            try {
                // Missing input is reported as an interpreter error; only DSLException from the
                // subclass's datum creation goes to fatal.
                if (!hasInput()) {
                    throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noInputData"));
                }
                inputDatum = createInputDatum();
            } catch (DSLException e) {
                getOrCreateMqlInterpreterContext().fatal(e);
            }
        }
        return inputDatum;
    }

    protected MqlDatum getInputDatum() {
        return inputDatum;
    }

    protected abstract MqlDatum createInputDatum();

    protected MqlInterpreterContext getOrCreateMqlInterpreterContext() {
        if (mqlInterpreterContext == null) {
            mqlInterpreterContext = createMqlInterpreterContext(getExprLangContext());
        }
        return mqlInterpreterContext;
    }

    protected abstract MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext);

    /**
     * The argument is used only on first creation; afterwards the cached builder is returned
     * whatever context is passed.
     */
    protected MqlFunctionBuilder getOrCreateMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        if (mqlFunctionBuilder == null) {
            mqlFunctionBuilder = createMqlFunctionBuilder(interpreterContext);
        }
        return mqlFunctionBuilder;
    }

    /**
     * The model and monitor are used only for the first build; later calls return the cached
     * function until clearRootMqlFunction runs.
     */
    protected MqlSingleFunction getOrCreateRootMqlFunction(MqlFunctionBuilder mqlFunctionBuilder, ScriptNode model,
            ProgressMonitor monitor) {
        if (rootMqlFunction == null) {
            rootMqlFunction = mqlFunctionBuilder.build(model, monitor);
        }
        return rootMqlFunction;
    }

    protected MqlSingleFunction getRootMqlFunction() {
        return rootMqlFunction;
    }

    /**
     * A null datum, as on cancellation, yields a null payload rather than an exception.
     */
    protected Object compileAndEvalAsPayload(ProgressMonitor progressMonitor) {
        MqlDatum mqlDatum = compileAndEvalAsDatum(progressMonitor);
        if (mqlDatum == null) {
            return null;
        } else {
            return mqlDatum.getValue();
        }
    }

    protected void logExecCancel(MqlInterpreterContext interpreterContext) {
        interpreterContext.warn(Messages.getMessage("MqlInterpreter.execCanceled"), null, true);
    }

    protected MqlDatum compileAndEvalAsDatum(ProgressMonitor monitor) {
        // Two units of work: building the root function and executing it, each handed one unit
        // through newChild(1).
        final int NB_STEP = 2;
        monitor.beginTask(Messages.getMessage("MqlInterpreter.startCompileAndEvaluate"), NB_STEP);
        MqlInterpreterContext interpreterContext = getOrCreateMqlInterpreterContext();
        // First cancel check, before logging, parsing or reading the input.
        if (monitor.isCanceled()) {
            logExecCancel(interpreterContext);
            return null;
        }
        //Log interpreter version
        String version = getInterpreterVersion();
        String versionMsg = null;
        if (version != null) {
            versionMsg = Messages.getMessage("MqlInterpreter.version.defined", version); //$NON-NLS-1$
        } else {
            versionMsg = Messages.getMessage("MqlInterpreter.version.undefined"); //$NON-NLS-1$
        }
        interpreterContext.info(versionMsg, true);

        // Set user-input output name to context
        ((BaseMqlInterpreterContext) interpreterContext).setOutputName(getOutputName());
        //A script without query is only accepted when it selects everything
        ScriptNode model = getOrBuildMqlModel();
        // A script with no query is accepted only when it selects everything.
        if ((model.getQueryNode() == null) && (!model.isSelectAll())) {
            throw new EmptyMqlScriptException();
        }
        // The input datum is created before the builder, so a missing input fails here.
        MqlDatum inputDatum = getOrCreateInputDatum();
        MqlFunctionBuilder mqlFunctionBuilder = getOrCreateMqlFunctionBuilder(interpreterContext);
        MqlSingleFunction rootMqlFunction = getOrCreateRootMqlFunction(mqlFunctionBuilder, model, monitor.newChild(1));
        // Second cancel check, after the build and before executing.
        if (monitor.isCanceled()) {
            logExecCancel(interpreterContext);
            return null;
        }
        MqlDatum result = null;
        long startTime = System.currentTimeMillis();
        try {
            interpreterContext.setProgressMonitor(monitor.newChild(1));
            interpreterContext.setDslContent(model.getDslContent());
            // Each run counts its INDEX variables from their start value again
            interpreterContext.getCoreVariableManager().clear(false);
            result = rootMqlFunction.apply(inputDatum);
        } catch (MqlInterpreterCanceledException e) {
            logExecCancel(interpreterContext);
            return result;
        } finally {
            //Check is reached execution status limit size
            if (interpreterContext.executionStatusLimitSizeHasBeenReached()) {
                int execStatusLimitSize = interpreterContext.getExecutionStatusLimitSize();
                String msg = Messages.getMessage("MqlInterpreter.execStatusLimitSizeReached", //$NON-NLS-1$
                        execStatusLimitSize);
                interpreterContext.warn(msg, null, true);
            }
            interpreterContext.setDslContent(null);   
            //Log execution duration
            long endTime = System.currentTimeMillis();
            // Milliseconds from currentTimeMillis; a start of 1000 and an end of 1250 logs 250.
            long duration = endTime - startTime;
            String msg = Messages.getMessage("MqlInterpreter.execDuration", duration); //$NON-NLS-1$
            interpreterContext.info(msg, true);
            interpreterContext.setProgressMonitor(null);
            monitor.done();
        }
        return result;
    }
    
    @Override
    public T setGlobalVariable(String name, Object value) {
        // getContext creates the context if needed, so globals can be set before any evaluation.
        getContext().setGlobalVariable(name, value);
        return self();
    }
    
    @Override
    public T setGlobalVariables(String globalVariables) {
        // Each parsed entry goes through setGlobalVariable, so a string of several name and value
        // pairs becomes several separate context calls.
        GlobalVariablesUtils.parse(globalVariables).forEach((k, v) -> setGlobalVariable(k, v));
        return self();
    }

    protected abstract MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext);

    /**
     * A supplied model counts as a script here, so evaluation can proceed without any script
     * source.
     */
    protected void checkForEval() {
        if (!hasInput()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noInputData"));
        }
        if ((!hasScript()) && (!hasScriptModel())) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noMqlScript"));
        }
    }

    /**
     * Subclasses return this typed as T, so setters declared here keep the concrete type.
     */
    public abstract T self();

    /**
     * Return the interpreter version specified in version.properties
     */
    public String getInterpreterVersion() {
        InputStream stream = null;
        try {
            try {
                final Properties version = new Properties();
                // The leading slash makes the lookup start at the classpath root rather than this
                // class's package.
                stream = this.getClass().getResourceAsStream(VERSION_FILE_NAME);

                // Make sure the file exists
                if (stream != null) {
                    version.load(stream);
                    // Null is returned when the resource is missing, the property is absent, or
                    // loading or closing fails.
                    return version.getProperty("version"); //$NON-NLS-1$
                }
            } finally {
                if (stream != null) {
                    // Closed in the inner finally even when load throws or the method returns
                    // early; an IOException from close is caught by the outer catch.
                    stream.close();
                }
            }
        } catch (final IOException e) {
            // Do nothing
        }
        return null;
    }
    
}
