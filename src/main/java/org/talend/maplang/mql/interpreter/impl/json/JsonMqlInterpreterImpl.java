package org.talend.maplang.mql.interpreter.impl.json;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumChecker;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumReader;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilderMode;
import org.talend.maplang.mql.interpreter.json.JsonMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class JsonMqlInterpreterImpl extends AbstractMqlInterpreterImpl<JsonMqlInterpreter> implements JsonMqlInterpreter {

	/** The JSON string input. */
	private String input;

	/** The JSON reader input. */
	private Reader inputReader;

	/** The input Avro schema. */
	private Schema inputSchema;

	/** The MQL input schema. */
	private MqlSchema inputMqlSchema;

	/** The MQL input schema taken from the input datum, dropped with that input. */
	private MqlSchema inferredInputMqlSchema;

	/** The output Avro schema. */
	private Schema outputSchema;

	/** The MQL schema builder mode. */
	private MqlSchemaBuilderMode schemaBuilderMode;

	/**
	 * Constructor to build a JSON MQL interpreter with an EL context.
	 * 
	 * @param exprLangContext the EL context.
	 */
	public JsonMqlInterpreterImpl(ExprLangContext exprLangContext) {
		super(exprLangContext);
	}

	/**
	 * Constructor to build a JSON MQL interpreter with a JSON MQL context.
	 * 
	 * @param interpreterContext the JSON MQL interpreter context.
	 */
	public JsonMqlInterpreterImpl(JsonMqlInterpreterContext interpreterContext) {
		super(interpreterContext);
	}

	@Override
	public JsonMqlInterpreter setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode) {
		this.schemaBuilderMode = mode;
		return this;
	}

	@Override
	public JsonMqlInterpreter setInputSchema(Schema schema) {
		this.inputSchema = schema;
		// Input Avro schema and input MQL schema are mutually exclusive: setting one clears the
		// other.
		this.inputMqlSchema = null;
		onInputSchemaChanged();
		return self();
	}

	@Override
	public JsonMqlInterpreter setInputMqlSchema(MqlSchema mqlSchema) {
		// Cleared so createInputDatum checks the input against the given MQL schema instead of
		// building one from Avro.
		this.inputSchema = null;
		this.inputMqlSchema = mqlSchema;
		onInputSchemaChanged();
		return self();
	}

	@Override
	public JsonMqlInterpreter setOutputSchema(Schema schema) {
		this.outputSchema = schema;
		clearRootMqlFunction();
		return self();
	}

	@Override
	public Schema getInputSchema() {
		// When no schema was set, it is inferred from the input; this creates and caches the input
		// datum as a side effect, and a new input gives its own schema.
		if (inputSchema == null) {
			// forces the creation of the input datum to collect the current schema
			return getInputSchema(getOrCreateInputDatum());
		}
		return inputSchema;
	}

	protected Schema getOutputSchema() {
		return outputSchema;
	}

	@Override
	public JsonMqlInterpreter setInput(String name, String input) {
		// Clears every previous source first so only one of string, reader or stream is ever
		// active.
		clearInput();
		setInputName(name);
		this.input = input;
		return this;
	}

	@Override
	public JsonMqlInterpreter setInput(String name, Reader reader) {
		clearInput();
		setInputName(name);
		inputReader = reader;
		return this;
	}

	@Override
	protected void clearInput() {
		input = null;
		inputReader = null;
		if (inputMqlSchema == inferredInputMqlSchema) {
			inputMqlSchema = null;
		}
		super.clearInput();
	}

	@Override
	protected void clearInterpreterContext(boolean clearAll) {
		super.clearInterpreterContext(clearAll);
		if (clearAll) {
			// The schema cache is dropped only on a full clear, so inferred schemas survive
			// partial resets.
			getJsonContext().clearSchemaCache();
		}
	}

	@Override
	protected boolean hasInput() {
		return super.hasInput() || input != null || inputReader != null;
	}

	@Override
	protected JsonMqlInterpreterContext getOrCreateMqlInterpreterContext() {
		return (JsonMqlInterpreterContext) super.getOrCreateMqlInterpreterContext();
	}

	/**
	 * Return the JSON MQL interpreter context.
	 * 
	 * @return the JSON MQL interpreter context.
	 */
	protected JsonMqlInterpreterContext getJsonContext() {
		return (JsonMqlInterpreterContext) super.getContext();
	}

	@Override
	protected MqlDatum createInputDatum() {
		// With neither schema set, the JSON is read and its schema inferred; otherwise it is
		// validated against the supplied or built schema.
		if (inputSchema == null && inputMqlSchema == null) {
			return readJsonDatum();
		}
		return checkJsonDatum(inputSchema);
	}

	/**
	 * Read a JSON datum.
	 * 
	 * @return the new JSON datum.
	 */
	protected MqlDatum readJsonDatum() {
		MqlDatum datum = null;
		try {
			JsonMqlInterpreterContext jsonContext = getOrCreateMqlInterpreterContext();
			JsonDatumReader jsonDatumReader = new JsonDatumReader(jsonContext, jsonContext.getAvroConfig());
			if (schemaBuilderMode != null) {
				jsonDatumReader.setMqlSchemaBuilderMode(schemaBuilderMode);
			}
			// Source precedence is string, then reader, then the inherited input stream with its
			// encoding.
			if (input != null) {
				datum = jsonDatumReader.readJsonDatum(getInputName(), input);
			} else if (inputReader != null) {
				datum = jsonDatumReader.readJsonDatum(getInputName(), inputReader);
			} else {
				datum = jsonDatumReader.readJsonDatum(getInputName(), getInputStream(), getInputEncoding());
			}

		} catch (JsonDatumException e) {
			// Reader errors are rethrown as interpreter exceptions, keeping the original as cause.
			throw new MqlInterpreterException(e.getMessage(), e);
		}
		return datum;
	}

	/**
	 * Check the JSON datum and build the MQL schema associated to it.
	 * 
	 * @param inputSchema the input Avro schema to build the MQL schema from.
	 * @return the new JSON datum.
	 */
	protected MqlDatum checkJsonDatum(Schema inputSchema) {
		// An MQL schema built from the Avro schema is kept in the field, so later calls reuse it
		// instead of rebuilding.
		if (inputMqlSchema == null) {
			MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder(getContext(),
					getContext().getSchemaConfig().getSchemaContentProvider(), getSchemaCache());
			inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(inputSchema);
		} else {
			// register all the user MQL schemas in the context schema registry
			getContext().getMqlSchemaRegistry().registerAll(inputMqlSchema, false);
		}
		MqlDatum datum = null;
		try {
			JsonDatumChecker jsonDatumChecker = new JsonDatumChecker(getContext(), inputMqlSchema);
			if (input != null) {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), input);
			} else if (inputReader != null) {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), inputReader);
			} else {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), getInputStream(), getInputEncoding());
			}
		} catch (JsonDatumException e) {
			throw new MqlInterpreterException(e.getMessage(), e);
		}
		return datum;
	}

	/**
	 * Return the schema cache to use.
	 * 
	 * @return the schema cache to use.
	 */
	protected SchemaCache<Schema> getSchemaCache() {
		// Relies on the context instance also implementing SchemaCache; another context type fails
		// with a ClassCastException.
		return (SchemaCache<Schema>) getContext();
	}

	/**
	 * Return the input Avro schema from the input datum.
	 * 
	 * @param datum the datum from which to extract the schema from.
	 * @return the input Avro schema.
	 */
	protected Schema getInputSchema(MqlDatum datum) {
		Schema inputSchema = null;
		// A datum without an MQL schema raises the no-input-schema error.
		MqlSchema mqlSchema = datum.getMqlSchema();
		if (mqlSchema != null) {
			inputSchema = mqlSchema.getSchema(Schema.class);
		}
		if (inputSchema == null) {
			throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInputSchema"));
		}
		return inputSchema;
	}

	@Override
	protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
		return new JsonMqlInterpreterContextImpl(exprLangContext);
	}

	@Override
	protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
		JsonMqlFunctionBuilder builder = new JsonMqlFunctionBuilder((JsonMqlInterpreterContext) interpreterContext);
		builder.setInputName(getInputName());
		// if no MQL schema is set, take the one of the input datum if any
		if (inputMqlSchema == null) {
			MqlDatum inputDatum = getInputDatum();
			if (inputDatum != null && inputDatum.hasMqlSchema()) {
				inputMqlSchema = inputDatum.getMqlSchema();
				inferredInputMqlSchema = inputMqlSchema;
			}
		}
		if (inputMqlSchema != null) {
			builder.setInputMqlSchema(inputMqlSchema);
		} else {
			// Without any MQL schema this may force reading the input to infer the Avro schema.
			builder.setInputSchema(getInputSchema());
		}
		builder.setOutputSchema(getOutputSchema());
		if (outputMqlSchema != null) {
			builder.setOutputMqlSchema(outputMqlSchema);
		}
		return builder;
	}

	@Override
	public String evalAsString() {
		checkForEval();
		Object result = compileAndEvalAsPayload(new NullProgressMonitor());
		return convertResultToString(result);
	}

	@Override
	public String evalAsString(ProgressMonitor progressMonitor) {
		checkForEval();
		Object result = compileAndEvalAsPayload(progressMonitor);
		return convertResultToString(result);
	}

	@Override
	public Object evalAsPayload() {
		checkForEval();
		return compileAndEvalAsPayload(new NullProgressMonitor());
	}

	@Override
	public Object evalAsPayload(ProgressMonitor progressMonitor) {
		checkForEval();
		return compileAndEvalAsPayload(progressMonitor);
	}

	/**
	 * Convert the specified result object to a JSON string.
	 * 
	 * This method does nothing with the output schema that may be set.
	 * 
	 * @param result the output object to convert as a JSON string.
	 * @return the JSON string result.
	 */
	private String convertResultToString(Object result) {
		// FIXME: treat the output schema
		return JsonValueUtil.json2string(result);
	}

	public MqlSchema getInputMqlSchema() {
		return inputMqlSchema;
	}

	@Override
	public JsonMqlInterpreter self() {
		return this;
	}

}
