/*
 * Runs MQL against Avro data, where the input is either a GenericContainer set directly or the
 * first record read from an input stream. Its Avro schema is either set explicitly or taken from
 * that payload. getInputMqlSchema converts the Avro schema to an MQL schema on first use and
 * registers the pair in the Avro context, and createInputDatum wraps the payload and that schema
 * in a SingleMqlDatum. A new input schema resets the cached MQL schema, and a new output schema
 * clears the compiled root function. When a function is built, the builder receives the input name
 * and the Avro and MQL schemas.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.avro.AvroMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class AvroMqlInterpreterImpl extends AbstractMqlInterpreterImpl<AvroMqlInterpreter> implements AvroMqlInterpreter {

    /**
     * Payload of the current input, set by setInput or, on first use, filled from the first record
     * of the input stream and kept for later calls.
     */
    private GenericContainer inputPayload;

    /**
     * Explicitly set input schema; when null, getInputSchema falls back to the schema of the
     * payload.
     */
    private Schema inputSchema;

    private Schema outputSchema;

    /** The input MQL schema converted from the schema of the input payload, dropped with that input. */
    private MqlSchema inferredInputMqlSchema;

    public AvroMqlInterpreterImpl(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public AvroMqlInterpreterImpl(AvroMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public AvroMqlInterpreter setInputSchema(Schema schema) {
        inputSchema = schema;
        // Drops the cached MQL schema so that getInputMqlSchema converts the new Avro schema on
        // its next call.
        inputMqlSchema = null;
        onInputSchemaChanged();
        return self();
    }

    @Override
    public AvroMqlInterpreter setOutputSchema(Schema schema) {
        outputSchema = schema;
        // The compiled root function depends on the output schema, so it is cleared to force a
        // rebuild with the new one.
        clearRootMqlFunction();
        return self();
    }

    @Override
    public AvroMqlInterpreter setInput(String name, GenericContainer payload) {
        // clearInput runs before the new name and payload are set, so the previous payload and any
        // MQL schema inferred from it do not carry over to the new input.
        clearInput();
        setInputName(name);
        inputPayload = payload;
        return this;
    }

    @Override
    protected void clearInput() {
        inputPayload = null;
        // This is a reference comparison: the cached MQL schema is dropped only when it is the
        // same object recorded as inferred from a payload, so a schema converted from an
        // explicitly set input schema survives input changes.
        if (inputMqlSchema == inferredInputMqlSchema) {
            inputMqlSchema = null;
        }
        super.clearInput();
    }

    @Override
    protected void clearInterpreterContext(boolean clearAll) {
        super.clearInterpreterContext(clearAll);
        if (clearAll) {
            // Only a full clear also empties the schema cache of the Avro context.
            getAvroContext().clearSchemaCache();
        }
    }

    @Override
    protected boolean hasInput() {
        // An in-memory payload counts as input on top of whatever the base class checks.
        return super.hasInput() || inputPayload != null;
    }

    protected AvroMqlInterpreterContext getAvroContext() {
        return (AvroMqlInterpreterContext) super.getContext();
    }

    public MqlSchema getInputMqlSchema() {
        if (inputMqlSchema == null) {
            // When no schema was set, this may read the input stream to take the schema from the
            // first record.
            Schema schema = getInputSchema();
            AvroMqlInterpreterContext ctx = (AvroMqlInterpreterContext) getOrCreateMqlInterpreterContext();
            inputMqlSchema = AvroSchemaUtils.toMqlSchema(ctx, schema, getAvroContext().getAvroConfig(), ctx);
            getAvroContext().register(schema, inputMqlSchema);
            // The result is remembered as inferred only when it came from the payload, so that
            // clearInput can drop it together with that payload.
            if (inputSchema == null) {
                inferredInputMqlSchema = inputMqlSchema;
            }
        }
        return inputMqlSchema;
    }

    @Override
    protected MqlDatum createInputDatum() {
        Object avroPayload = getAvroPayload();
        return new SingleMqlDatum(getOrCreateMqlInterpreterContext(), null, avroPayload, null, getInputName(),
                getInputMqlSchema());
    }

    private GenericContainer getAvroPayload() {
        if (inputPayload != null) {
            if (inputPayload instanceof GenericContainer) {
                return inputPayload;
            }
            throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.invalidInput",
                    inputPayload.getClass().getName()));
        }
        // Without an in-memory payload, the first stream record is read once and cached in
        // inputPayload, so later calls do not read the stream again.
        if (hasInputStream()) {
            inputPayload = getAvroPayload(getInputStream(), inputSchema);
            return inputPayload;
        }
        throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInput"));
    }

    /**
     * Reads only the first record of an Avro data file and then closes both the file reader and
     * the underlying stream, so the stream cannot be reused afterwards. A file with no record is a
     * reading error.
     */
    private GenericContainer getAvroPayload(InputStream inputStream, Schema inputSchema) {
        DataFileStream<GenericRecord> avroFile = null;
        try {
            // The reader schema is the explicitly set one; when it is null, GenericDatumReader
            // takes the writer schema from the file header.
            GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<>(inputSchema);
            avroFile = new DataFileStream<>(inputStream, datumReader);
            Iterator<GenericRecord> it = avroFile.iterator();
            return it.next();
        } catch (IOException | NoSuchElementException e) {
            throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamReadingError"), e);
        } finally {
            // An exception thrown while closing replaces any reading error already raised in the
            // try block, because it is thrown from finally.
            try {
                if (avroFile != null) {
                    avroFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamClosingError"), e);
            }
        }
    }

    /**
     * When no schema was set, it is taken from the payload of the current input, which may force
     * reading the input stream.
     */
    @Override
    public Schema getInputSchema() {
        // When no schema was set and there is neither a payload nor a stream, getAvroPayload fails
        // first with the noInput message rather than noInputSchema.
        Schema schema = (inputSchema != null) ? inputSchema : getAvroPayload().getSchema();
        if (schema == null) {
            throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInputSchema"));
        }
        return schema;
    }

    protected Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new AvroMqlInterpreterContextImpl(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        AvroMqlFunctionBuilder builder = new AvroMqlFunctionBuilder((AvroMqlInterpreterContext) interpreterContext);
        builder.setInputName(getInputName());
        // This can read the input stream when no schema was set, so building a function may
        // consume the input.
        builder.setInputSchema(getInputSchema());
        // Cached MQL schemas are passed only when present; otherwise none is set on the builder.
        if (inputMqlSchema != null) {
            builder.setInputMqlSchema(inputMqlSchema);
        }
        builder.setOutputSchema(getOutputSchema());
        if (outputMqlSchema != null) {
            builder.setOutputMqlSchema(outputMqlSchema);
        }
        return builder;
    }

    @Override
    public Object evalAsPayload() {
        checkForEval();
        // Same as the overload below, with a NullProgressMonitor in place of a caller's monitor.
        return compileAndEvalAsPayload(new NullProgressMonitor());
    }

    @Override
    public Object evalAsPayload(ProgressMonitor progressMonitor) {
        checkForEval();
        return compileAndEvalAsPayload(progressMonitor);
    }

    @Override
    public AvroMqlInterpreter self() {
        return this;
    }

}
